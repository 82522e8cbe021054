/*
 * Shows the dialed number and the latest status text from the service's broadcasts. On create it
 * either asks the service to resend the status of a call already in progress or logs the number
 * and places a new call. The buttons forward speaker, Bluetooth and hang-up to the service, and
 * the ended status 3026 closes the screen after two seconds.
 */
package com.prirara.zeo.ui;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;

import com.rubymax.app.dial.R;
import com.prirara.zeo.db.CallLogHelper;
import com.prirara.zeo.ui.generic.AppState;
import com.prirara.zeo.ui.generic.BaseActivity;
import com.prirara.zeo.utils.SignalTypes;

/*
 * In-call screen: places the call to AppState.numberToDial and shows its status until it ends
 */
public class CallLandingActivity extends BaseActivity {

  TextView statusText;

  private final BroadcastReceiver callReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Only session-signal broadcasts carry call status.
      if (intent.getIntExtra("Signal_type", -1) != SignalTypes.SES_SIGNALTYPE) {
        return;
      }
      statusText.setText(intent.getStringExtra("sig_reason"));
      if (intent.getIntExtra("SIG_CALL_STATUS", -1) == 3026) {
        // The end reason stays on screen for two seconds, then the screen closes.
        statusText.postDelayed(new Runnable() {
          public void run() {
            finish();
          }
        }, 2000);
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_call);
    ((TextView) findViewById(R.id.callNumber)).setText(AppState.numberToDial);
    statusText = (TextView) findViewById(R.id.callStatus);
    // Only senders holding SIGNAL_PERMISSION reach this receiver.
    registerReceiver(callReceiver, new IntentFilter("com.Oasiscalz.ua.incallreceiver"),
        SignalTypes.SIGNAL_PERMISSION, null);
    try {
      // Coming back to the screen during a call must not dial again.
      if (AppState.sipService.isCallActive()) {
        AppState.sipService.checkCallStatus();
      } else {
        ContentValues row = new ContentValues();
        // Logged before dialing; CallHistoryFragment lists these rows newest first.
        row.put("contact_id", AppState.numberToDial);
        row.put("lastCalledTime", System.currentTimeMillis());
        new CallLogHelper(this).openDatabase().database.insert("contacts_log", null, row);
        AppState.sipService.makeCall(AppState.numberToDial);
      }
    } catch (RemoteException e) {
    }
  }

  public void toggleSpeaker(View view) throws RemoteException {
    // Always passes true.
    AppState.sipService.toggleSpeaker(true);
  }

  public void toggleBluetooth(View view) throws RemoteException {
    AppState.sipService.toggleBluetooth();
  }

  public void hangUp(View view) throws RemoteException {
    AppState.sipService.hangUp();
  }

  @Override
  protected void onDestroy() {
    // Matches the registration made in onCreate.
    unregisterReceiver(callReceiver);
    super.onDestroy();
  }
}
