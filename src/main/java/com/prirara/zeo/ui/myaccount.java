/*
 * Shows the account's number and the balance last stored in Constants.balance, without fetching
 * anything. The number is null until ServiceUtils.initialize has read the preferences.
 */
package com.prirara.zeo.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.rubymax.app.dial.R;
import com.prirara.zeo.ui.generic.BaseActivity;
import com.prirara.zeo.utils.Constants;
import com.prirara.zeo.utils.ServiceUtils;

/*
 * The account's number and last known balance
 */
public class myaccount extends BaseActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_myaccount);
    ((TextView) findViewById(R.id.accountNumber)).setText(ServiceUtils.getPhoneNumber());
    ((TextView) findViewById(R.id.accountBalance)).setText(Constants.balance);
  }
}
