/*
 * Shows the app's name followed by its installed version name in one TextView built in code, with
 * no layout.
 */
package com.prirara.zeo.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.rubymax.app.dial.R;
import com.prirara.zeo.ui.generic.BaseActivity;

/*
 * The app's name and version
 */
public class AboutActivity extends BaseActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    TextView about = new TextView(this);
    try {
      about.setText(getString(R.string.app_name) + " "
          + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
    } catch (PackageManager.NameNotFoundException e) {
      // Without package info, only the name is shown.
      about.setText(R.string.app_name);
    }
    setContentView(about);
  }
}
