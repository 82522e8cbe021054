package com.prirara.zeo.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.rubymax.app.dial.R;

/*
 * Edits the server settings and the call token in user_acc_pref
 */
public class SettingsPreferenceActivity extends PreferenceActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getPreferenceManager().setSharedPreferencesName("user_acc_pref");
    addPreferencesFromResource(R.xml.settings);
  }
}
