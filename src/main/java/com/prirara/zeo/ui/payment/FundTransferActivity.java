/*
 * Shows a single TextView holding the fund transfer title, set as the whole content view with no
 * layout file.
 */
package com.prirara.zeo.ui.payment;

import android.os.Bundle;
import android.widget.TextView;

import com.rubymax.app.dial.R;
import com.prirara.zeo.ui.generic.BaseActivity;

/*
 * A plain screen with its title
 */
public class FundTransferActivity extends BaseActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    TextView title = new TextView(this);
    title.setText(R.string.fund_transfer);
    setContentView(title);
  }
}
