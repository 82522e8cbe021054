/*
 * Shows a login form, stores the entered name and password, and asks the bound SipService to fetch
 * the operator's settings using the stored host and operator code. The answer comes back only as a
 * broadcast to startReceiver. On status 3000 the settings are stored and handed to the service,
 * then MainActivity opens and this screen finishes. Any other outcome shows a toast and brings the
 * form back. On a logged-in launch the form starts hidden and the fetch starts as soon as the
 * service connects, so the user does nothing.
 */
package com.prirara.zeo.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.rubymax.app.dial.R;
import com.prirara.zeo.service.ISipService.SipServiceStub;
import com.prirara.zeo.service.SipService;
import com.prirara.zeo.ui.generic.AppState;
import com.prirara.zeo.ui.generic.BaseActivity;
import com.prirara.zeo.utils.Constants;
import com.prirara.zeo.utils.SignalTypes;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Login and start: fetches the operator's settings through SipService, stores them and opens the
 * dial pad
 */
public class StartActivity extends BaseActivity {

  /**
   * Preferences file "user_acc_pref", the same file ServiceUtils reads the account and balance URL
   * from.
   */
  SharedPreferences prefs;
  View loginForm;
  EditText userName;
  EditText password;
  /**
   * True only between onServiceConnected and onServiceDisconnected or onDestroy; fetchSettings
   * sends nothing while it is false.
   */
  boolean serviceBound = false;

  private final BroadcastReceiver startReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Status 3000 carries the settings JSON in "udpresponse"; a parse or remote failure on 3000
      // drops through to the failure toast below.
      if (intent.getIntExtra("sig_status", -1) == 3000) {
        try {
          saveOperatorSettings(new JSONObject(intent.getStringExtra("udpresponse")));
          startActivity(new Intent(StartActivity.this, MainActivity.class));
          finish();
          // Returning here skips the failure toast and the form.
          return;
        } catch (JSONException | RemoteException e) {
        }
      }
      // Example: 3002 shows "UDP Fetch Timeout"; 3001 or any other status shows "UDP Fetch Fail".
      Toast.makeText(StartActivity.this,
          intent.getIntExtra("sig_status", -1) == 3002 ? "UDP Fetch Timeout" : "UDP Fetch Fail",
          Toast.LENGTH_LONG).show();
      // Also shows the form on a logged-in launch, where onCreate hid it, so the user can log in
      // again.
      loginForm.setVisibility(View.VISIBLE);
    }
  };

  ServiceConnection serviceConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder service) {
      // Stored in AppState so the other screens call the same service interface.
      AppState.sipService = SipServiceStub.asInterface(service);
      serviceBound = true;
      // Only a logged-in launch fetches by itself; a new user must press login.
      if (prefs.getBoolean(Constants.PREF_LOGGED_IN, false)) {
        fetchSettings();
      }
    }

    public void onServiceDisconnected(ComponentName className) {
      AppState.sipService = null;
      serviceBound = false;
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_start);
    prefs = getSharedPreferences("user_acc_pref", MODE_PRIVATE);
    loginForm = findViewById(R.id.loginForm);
    userName = (EditText) findViewById(R.id.userName);
    password = (EditText) findViewById(R.id.password);
    // The form stays hidden until a failure broadcast shows it.
    if (prefs.getBoolean(Constants.PREF_LOGGED_IN, false)) {
      loginForm.setVisibility(View.GONE);
    }
    findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The name is trimmed but the password is stored as typed; commit writes both before the
        // fetch starts.
        prefs.edit().putString("PREF_USER_NAME", userName.getText().toString().trim())
            .putString("PREF_USER_PASSWORD", password.getText().toString()).commit();
        fetchSettings();
      }
    });
    // With the signal permission, only senders that hold it reach this receiver; onDestroy
    // unregisters it.
    registerReceiver(startReceiver, new IntentFilter("com.Oasiscalz.ua.startreceiver"),
        SignalTypes.SIGNAL_PERMISSION, null);
    // BIND_AUTO_CREATE creates the service if needed; onServiceConnected runs later, not inside
    // this call.
    bindService(new Intent(this, SipService.class), serviceConnection, Context.BIND_AUTO_CREATE);
  }

  /** The server settings, before the first log-in too. */
  public void onSettingsClick(View v) {
    startActivity(new Intent(this, SettingsPreferenceActivity.class));
  }

  void fetchSettings() {
    try {
      if (serviceBound) {
        // Falls back to the built-in host and code when none are stored; the result arrives only
        // through startReceiver.
        AppState.sipService.sendOpcode(prefs.getString("PREF_SIP_HOST", "203.0.113.11"),
            prefs.getString("PREF_OPCODE", "31050971"));
      }
    } catch (RemoteException e) {
    }
  }

  /** Stores the hosts, hands omsSettings to the service and marks the user logged in. */
  void saveOperatorSettings(JSONObject settings) throws JSONException, RemoteException {
    // getString throws JSONException at the first missing key; these values are committed before
    // omsSettings is read, so a bad omsSettings still leaves them and the logged-in flag stored.
    prefs.edit().putString("PREF_SIP_HOST", settings.getString("sip"))
        .putString("PREF_OUTBOUND_HOST", settings.getString("outBound"))
        .putString("PREF_DUDATA_HOST", settings.getString("outdu"))
        .putString("PREF_HEADER_DATA", settings.getString("header"))
        .putString("PREF_BALANCE_URL", settings.getString("balance"))
        .putBoolean(Constants.PREF_LOGGED_IN, true).commit();
    // omsSettings is itself a JSON string, so it is parsed a second time.
    JSONObject oms = new JSONObject(settings.getString("omsSettings"));
    AppState.sipService.saveSettings(oms.getString("callIdPrefix"), oms.getString("ptimeUdp"),
        oms.getInt("ptimeTcp"), oms.getInt("omsTcpSockInc"), oms.getInt("omsTcpNewPortCount"),
        oms.getBoolean("splitAudio"), oms.getBoolean("isStun"), oms.getBoolean("vadEnabled"),
        oms.getInt("omsUdpSockInc"), oms.getInt("omsUdpSpCount"));
  }

  @Override
  protected void onDestroy() {
    unregisterReceiver(startReceiver);
    // Unbinds only while connected.
    if (serviceBound) {
      unbindService(serviceConnection);
      serviceBound = false;
    }
    super.onDestroy();
  }
}
