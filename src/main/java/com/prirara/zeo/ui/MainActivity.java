/*
 * Hosts the dial pad screen. On creation it binds to SipService, and when the binding connects it
 * reads the stored account settings, picks a registration mode and outbound host from the network
 * type and SIM operator code, and asks the service to register. Status broadcasts from the service
 * go to signalReceiver, which updates the status line, sets the shared AppState error flag and
 * message, and may log out or return to StartActivity. Digit, delete, contact, history and drawer
 * clicks edit the dialed number or open other screens. The dial button either opens the call
 * screen or, for a *121* prefix, runs a recharge request in the background followed by a balance
 * refresh. The static fields are set in onCreate, so the static helpers are only usable after it
 * has run.
 */
package com.prirara.zeo.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rubymax.app.dial.R;
import com.prirara.zeo.db.CallLogHelper;
import com.prirara.zeo.logging.Tag;
import com.prirara.zeo.logging.TagFactory;
import com.prirara.zeo.media.AudioRouter;
import com.prirara.zeo.service.SipService;
import com.prirara.zeo.service.ISipService.SipServiceStub;
import com.prirara.zeo.ui.Fragment.CallHistoryFragment;
import com.prirara.zeo.ui.generic.AppState;
import com.prirara.zeo.ui.generic.BaseActivity;
import com.prirara.zeo.ui.generic.CircleButton;
import com.prirara.zeo.ui.generic.PhoneNumberText;
import com.prirara.zeo.ui.payment.FundTransferActivity;
import com.prirara.zeo.ui.payment.VoucherPaymentActivity;
import com.prirara.zeo.utils.Constants;
import com.prirara.zeo.utils.ServiceUtils;
import com.prirara.zeo.utils.SignalTypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Main User interface of the application
 * Contains register/unregister ,dial pad,contacts,call history
 */
public class MainActivity
    extends BaseActivity {

  Tag logger = TagFactory.create(MainActivity.class);

  /**
   * Set in onCreate and read by showStatus, showRechargeStatus, logout and the Forbidden handler.
   * It is null until the first onCreate, and after that it points at the most recently created
   * instance.
   */
  public static MainActivity activityInstance;
  /**
   * Application context captured in onCreate. It is used for toasts and for the network and SIM
   * lookups done while registering, so it does not depend on which activity instance is alive.
   */
  public static Context appContext;
  /**
   * Static so that the drawer click handlers can close the drawer without holding a reference to
   * the activity.
   */
  public static DrawerLayout drawerLayout;
  /**
   * Built once in onCreate and reused, first by bindService and later by stopService in
   * onShutdown.
   */
  Intent serviceIntent;
  /**
   * The overridden setTitle only stores its value here. onCreate seeds this field from getTitle().
   */
  private CharSequence title;
  private CharSequence originalTitle;
  private Toolbar toolbar;
  private ActionBarDrawerToggle drawerToggle;
  NavigationView navigationView;
  /**
   * Created and shown by the dial button before a recharge starts, and dismissed in
   * RechargeTask.onPostExecute. It exists only after a recharge has been started.
   */
  ProgressDialog progressDialog;

  /**
   * The number field. appendDigit inserts at the cursor, the back-delete listener removes text,
   * onActivityResult replaces the whole text, and the dial button reads it.
   */
  PhoneNumberText dialedNumber;
  TextView statusText;
  ImageButton backDeleteButton;
  LinearLayout zeroButton;
  CallLogHelper dialHelper;
  /**
   * Scratch state shared by appendDigit and the back-delete listener. Each click reads the live
   * selection before using this field, so nothing meaningful carries over between clicks.
   */
  int selectionStart;
  int selectionEnd;
  String dialedText;
  String headerData = null;
  String balanceUrl = null;
  boolean connectedFlag = false;
  boolean initialized = false;
  /**
   * Account preferences opened in onCreate. RechargeTask reads the stored user name and password
   * from here, so this must be set before any recharge runs.
   */
  SharedPreferences prefs = null;
  /**
   * Request codes matched in onActivityResult: contact picks use 1 and call history uses 4. Code 5
   * is also accepted there and returns a number the same way history does.
   */
  int contactRequestCode = 1;
  int numberRequestCode = 5;
  int historyRequestCode = 4;

  /**
   * Static so that RechargeTask can report its result. The dialog is built on activityInstance, so
   * it needs onCreate to have run.
   */
  static public void showRechargeStatus(String message) {

    AlertDialog statusDialog = new AlertDialog.Builder(MainActivity.activityInstance)
            .setTitle("Recharge Status   ")
            .setMessage(message)
            .setPositiveButton("DONE", null)
            .create();
    statusDialog.show();

  }

  /*
   * Receives status signals broadcast by SipService and shows them
   */
  private final BroadcastReceiver signalReceiver = new BroadcastReceiver() {
    @Override
    public final void onReceive(Context context, final Intent intent) {

      // Runs the handling through runOnUiThread because showStatus, the toasts and logout all
      // touch views.
      MainActivity.this.runOnUiThread(new Runnable() {
        @Override
        public final void run() {
          // Missing extras read as -1, which none of the status cases below match.
          int signalStatus = intent.getIntExtra("sig_status", -1);
          String message = intent.getStringExtra("sig_reason");
          int signalType = intent.getIntExtra("Signal_type", -1);

          // Three signal families are handled, and the same status number can mean different
          // things in each. For example, 521 is Server Reset for SES but only Connected for
          // USERINFO.
          if (signalType == SignalTypes.SES_SIGNALTYPE) {

            showStatus(message); // Displays signal message on TextView "statusText"
            switch (signalStatus) {
              // For 520 the status line ends as the Signal Expired message. Logout happens only
              // when no call is active, so an expiry during a call just records the error.
              case 520:
                showStatus("Expired");
                // Signal expired: report it and log out
                AppState.signalError = true;
                AppState.signalMessage = "Signal Expired";

                try {

                  // isCallActive is a remote call. If it throws RemoteException, the toast and
                  // logout are skipped without any message.
                  if (!AppState.sipService.isCallActive()) {
                    Toast.makeText(appContext, AppState.signalMessage, Toast.LENGTH_LONG).show();
                    showStatus(AppState.signalMessage);

                    logout();

                  }
                } catch (RemoteException e) {

                }
                break;
              // Records Server Reset as an error but, unlike 520, keeps the session logged in.
              case 521:
                showStatus("Server Reset");
                AppState.signalError = true;
                AppState.signalMessage = "Server Reset";

                try {

                  if (!AppState.sipService.isCallActive()) {
                    Toast.makeText(appContext, AppState.signalMessage, Toast.LENGTH_LONG).show();
                    showStatus(AppState.signalMessage);

                  }
                } catch (RemoteException e) {

                }
                break;

              case 522:
                showStatus("Limit Exceed");
                AppState.signalError = true;
                AppState.signalMessage = "Limit Exceed";

                try {

                  if (!AppState.sipService.isCallActive()) {
                    Toast.makeText(appContext, AppState.signalMessage, Toast.LENGTH_LONG).show();
                    showStatus(AppState.signalMessage);

                  }
                } catch (RemoteException e) {

                }

                break;

              // Clears the error flag without changing the status text, which stays as the reason
              // shown above.
              case 3015:
                AppState.signalError = false;

                break;

              default:
                break;
            }

          } else if (signalType == SignalTypes.USERINFO_SIGNALTYPE) {

            // Unlike SES, the raw reason is not shown first here, so any status not listed below
            // leaves the status line unchanged.
            switch (signalStatus) {

              case 520:
                showStatus("Expired");
                // Signal expired: report it and log out
                AppState.signalError = true;
                AppState.signalMessage = "Signal Expired";

                try {

                  if (!AppState.sipService.isCallActive()) {
                    Toast.makeText(appContext, AppState.signalMessage, Toast.LENGTH_LONG).show();
                    showStatus(AppState.signalMessage);

                    logout();

                  }
                } catch (RemoteException e) {

                }
                break;
              // Only reports Connected and leaves signalError as it was.
              case 521:
                showStatus("Connected");
                break;
              case 522:
                showStatus("Limit Exceed");
                AppState.signalError = true;
                AppState.signalMessage = "Limit Exceed";

                try {

                  if (!AppState.sipService.isCallActive()) {
                    Toast.makeText(appContext, AppState.signalMessage, Toast.LENGTH_LONG).show();
                    showStatus(AppState.signalMessage);

                  }
                } catch (RemoteException e) {

                }
                break;

              // Success path: clears the error flag and shows Connected.
              case 3010:
                AppState.signalError = false;
                showStatus("Connected");
                break;
              // Forbidden: marks the account as logged out, closes this screen, opens
              // StartActivity with a wrong-credentials toast, and then also records the error.
              case 3011:

                showStatus("Forbidden");

                // The handler is already on the UI thread, so runOnUiThread runs this block at
                // once, before the error fields below are set.
                activityInstance.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    SharedPreferences sharedPreferences = getSharedPreferences(
                        "user_acc_pref", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(Constants.PREF_LOGGED_IN, false);
                    // commit writes the logged-out flag synchronously, before StartActivity is
                    // launched.
                    editor.commit();

                    activityInstance.finish();
                    activityInstance.startActivity(new Intent(activityInstance, StartActivity.class));

                    Toast toast = Toast
                            .makeText(MainActivity.activityInstance, "Username / Password Wrong ", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                  }
                });

                AppState.signalError = true;
                AppState.signalMessage = "Forbidden";
                try {

                  if (!AppState.sipService.isCallActive()) {
                    Toast.makeText(appContext, AppState.signalMessage, Toast.LENGTH_LONG).show();
                    showStatus(AppState.signalMessage);

                  }
                } catch (RemoteException e) {

                }

                break;
              // Timeout only updates the status line; no error is recorded.
              case 3012:
                showStatus("Timeout");

                break;
              case 3020:

                showStatus("Server Error");
                AppState.signalError = true;
                AppState.signalMessage = "Server Error";
                try {

                  if (!AppState.sipService.isCallActive()) {
                    Toast.makeText(appContext, AppState.signalMessage, Toast.LENGTH_LONG).show();
                    showStatus(AppState.signalMessage);

                  }
                } catch (RemoteException e) {

                }
                break;

              case 3021:
                showStatus("Unknown Error");
                AppState.signalError = true;
                AppState.signalMessage = "Unknown Error";
                try {

                  if (!AppState.sipService.isCallActive()) {
                    Toast.makeText(appContext, AppState.signalMessage, Toast.LENGTH_LONG).show();
                    showStatus(AppState.signalMessage);

                  }
                } catch (RemoteException e) {

                }

                break;

              default:
                break;
            }

          } else if (signalType == SignalTypes.UDP_SIGNALTYPE) {

            // UDP statuses never show the raw reason. Only the error cases write the status line,
            // and only when no call is active.
            switch (signalStatus) {

              case 520:
                AppState.signalError = true;
                AppState.signalMessage = "Signal Expired";

                try {

                  if (!AppState.sipService.isCallActive()) {
                    Toast.makeText(appContext, AppState.signalMessage, Toast.LENGTH_LONG).show();
                    showStatus(AppState.signalMessage);

                    logout();

                  }
                } catch (RemoteException e) {

                }
                break;
              // 3000 clears the error flag and leaves the display unchanged.
              case 3000:
                AppState.signalError = false;

                break;

              case 3001:
                AppState.signalError = true;
                AppState.signalMessage = "UDP Fetch Fail";

                try {

                  if (!AppState.sipService.isCallActive()) {
                    Toast.makeText(appContext, AppState.signalMessage, Toast.LENGTH_LONG).show();
                    showStatus(AppState.signalMessage);

                  }
                } catch (RemoteException e) {

                }
                break;

              case 3002:
                AppState.signalError = true;
                AppState.signalMessage = "UDP Fetch Timeout";
                try {

                  if (!AppState.sipService.isCallActive()) {
                    Toast.makeText(appContext, AppState.signalMessage, Toast.LENGTH_LONG).show();
                    showStatus(AppState.signalMessage);

                  }
                } catch (RemoteException e) {

                }
                break;

              default:
                break;
            }

          }

        }

      });
    }
  };
  /**
   * True from onServiceConnected until a disconnect or onDestroy. onShutdown and onUnRegisterClick
   * check it before calling sipService.
   */
  boolean serviceBound = false;
  ServiceConnection serviceConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder service) {

      // IBinder service returned by SipService has link to
      // aidl implementation on SipService
      AppState.sipService = SipServiceStub.asInterface(service);

      // Registration runs every time the binding connects, including when the service is
      // reconnected, so the service is sent the stored credentials each time.
      try {
        // Retrieve Registration parameters from SharedPreferences and start
        // registering
        SharedPreferences spref = getSharedPreferences("user_acc_pref", MODE_PRIVATE);
        // The fallback values apply only when a key has never been stored.
        String userName = spref.getString("PREF_USER_NAME", "testacc");
        String password = spref.getString("PREF_USER_PASSWORD", "password@1");
        String enpassword = spref.getString(Constants.PREF_ENCRYPTED_PASSWORD, "");
        String opCode = spref.getString("PREF_OPCODE", "31050971");
        String outboundHost = spref.getString("PREF_OUTBOUND_HOST", "203.0.113.11");
        String sipHost = spref.getString("PREF_SIP_HOST", "203.0.113.11");
        String expiry = "1";
        AppState.opCode = opCode;
        ServiceUtils.initialize();
        String networkType = AudioRouter.getNetworkType(appContext);
        String simOperatorCode = ServiceUtils.getSimOperatorCode(appContext);

        // Three-way choice. On mobile data with a SIM code other than the two listed, the data
        // host is used (falling back to the regular outbound host) and the mode is mobileData.
        // With a listed SIM on any non-Wi-Fi network, the mode is mobileData but the host is
        // unchanged. Everything else, such as Wi-Fi with any SIM, gets REG_WIFI. The mode is
        // written to the static Constants.registrationMode before register is called.
        if (networkType.equals(Constants.NETWORK_MOBILE) && !simOperatorCode.equals("42402")
            && !simOperatorCode.equals("4242")) {
          outboundHost = spref.getString("PREF_DUDATA_HOST", null);

          // getString returns null only when the data host was never saved; in that case the
          // regular outbound host is the fallback.
          if (outboundHost == null) {
            outboundHost = spref.getString("PREF_OUTBOUND_HOST", "203.0.113.11");

          }

          Constants.registrationMode = "mobileData";

        } else if (!networkType.equals(Constants.NETWORK_WIFI)
            && (simOperatorCode.equals("42402") || simOperatorCode.equals("4242"))) {

          Constants.registrationMode = "mobileData";

        } else {
          Constants.registrationMode = "REG_WIFI";

        }

        // Register Calling parameters
        AppState.sipService.register(userName, sipHost, enpassword, opCode, password, outboundHost, expiry);
      } catch (RemoteException e) {
        // When register throws, no registration is attempted, but execution still continues below.
        e.printStackTrace();
      }
      // Set even if register threw, so that onDestroy still unbinds the connection.
      serviceBound = true;

    }

    public void onServiceDisconnected(ComponentName className) {
      // Called when the connection with the service disconnects
      // unexpectedly
      AppState.sipService = null;
      // With this cleared, onShutdown and onUnRegisterClick skip their service calls.
      serviceBound = false;
    }
  };

  // Checks that recording can be started from a stopped recorder
  private static boolean isMicAvailable() {

    // Requests 44100 Hz mono input, with the buffer size argument also set to 44100 bytes.
    AudioRecord audio = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_DEFAULT, 44100);

    boolean available;
    try {
      // If startRecording throws, the finally block still releases the recorder and the exception
      // reaches the caller. onResume catches it and then skips the session cleanup.
      available = audio.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED;
      audio.startRecording();
      // If starting does not reach the RECORDING state, the microphone counts as unavailable.
      if (audio.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
        audio.stop();
        available = false;
      }
      audio.stop();
    } finally {
      // Releases the native recorder on every path, including when an exception is thrown.
      audio.release();
    }
    return available;
  }

  /**
   * Raw AsyncTask. doInBackground takes the PIN as the first array element and returns either the
   * server's message or a failure text. onPostExecute dismisses the progress dialog and shows that
   * text.
   */
  private final class RechargeTask
      extends AsyncTask {

    private RechargeTask() {
    }

    /**
     * Any exception becomes an empty message instead of a crash, so onPostExecute still runs and
     * the dialog is dismissed.
     */
    protected final Object doInBackground(Object[] params) {

      try {
        // The dial button passes a String[], so the varargs array keeps that runtime type and the
        // cast succeeds.
        return rechargeAsync((String[]) params);
      } catch (Exception e) {
        e.printStackTrace();

        return "";
      }

    }

    private String rechargeAsync(String... pin) {
      return submitRecharge(pin[0]);

    }

    private String submitRecharge(String pin) {

      List nameValuePairs = new ArrayList(2);
      // Every '#' is removed and outer spaces are trimmed. For example, dialing *121*1234# hands
      // 1234# to this method, which sends 1234.
      String finalPin = pin.replace("#", "").trim();

      // http post
      try {
        HttpClient httpclient = new DefaultHttpClient();
        // Expects AppState.baseUrl to be set already; the path is appended to it directly.
        HttpPost httppost = new HttpPost(AppState.baseUrl + "subscriber/rechargepin");
        // Both credentials come from the account preferences; a key that was never stored yields a
        // null value.
        nameValuePairs.add(new BasicNameValuePair("subscriberId",
            prefs.getString("PREF_USER_NAME", null)));
        nameValuePairs.add(new BasicNameValuePair("subscriberPwd",
            prefs.getString("PREF_USER_PASSWORD", null)));
        nameValuePairs.add(new BasicNameValuePair("pin", finalPin));

        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        // A blocking network call. It runs here in doInBackground, off the UI thread.
        String result = EntityUtils.toString(httpclient.execute(httppost).getEntity());

        try {
          JSONObject jsonObj = new JSONObject(result);

          // Code 200 starts a balance refresh and returns the server's message; any other code
          // returns the message alone. A reply with no code or message field throws JSONException
          // and falls through to the generic failure text.
          if (jsonObj.getInt("code") == 200) {

            (new BalanceTask()).execute(new String[]{});
            return jsonObj.getString("message");
          } else if (jsonObj.getInt("code") != 200) {
            return jsonObj.getString("message");
          }

        } catch (JSONException e) {
          e.printStackTrace();

        }

      } catch (ClientProtocolException e) {
      } catch (IOException e) {
      }
      // Reached on network errors and on unparsable or incomplete JSON.
      return "Recharge Failed!";
    }

    /**
     * Runs on the UI thread, so the dialog can be touched here. The cast holds because
     * doInBackground always returns a String.
     */
    protected final void onPostExecute(Object o) {
      String result = ((String) o);
      MainActivity.this.progressDialog.dismiss();
      showRechargeStatus(result);

    }

  }

  private void clearNumber() {
    dialedNumber.setText("");
  }

  /**
   * Looks the view up through the static instance on every call, so it always acts on the last
   * MainActivity created.
   */
  public static void showStatus(String message) {
    TextView status = (TextView) activityInstance.findViewById(R.id.statusTxt);
    status.setText(message);

  }

  /**
   * Fetches the balance off the UI thread and writes it to the main screen, the drawer header and
   * Constants.balance. It also fills in the phone number shown in the drawer.
   */
  private final class BalanceTask
      extends AsyncTask {

    private BalanceTask() {
    }

    protected final Object doInBackground(Object[] objectArr) {
      return ServiceUtils.getBalance();
    }

    protected final void onPostExecute(Object obj) {
      String balance = (String) obj;
      TextView tvBalance = (TextView) MainActivity.activityInstance.findViewById(R.id.balanceTxt);
      tvBalance.setText(balance);

      // Fetching Wallet balance
      try {
        // The header lookups are wrapped in try/catch. If they fail, the main-screen balance is
        // already set, but Constants.balance and the drawer number are not updated.
        TextView navMenuBalanceTxt = (TextView) navigationView.getHeaderView(0)
            .findViewById(R.id.navMenuBalanceTxt);
        navMenuBalanceTxt.setText(balance);
        Constants.balance = balance;

        // Number passing in Navigation bar
        TextView pnumber = (TextView) navigationView.getHeaderView(0)
            .findViewById(R.id.phonenumber_navigation);

        pnumber.setText(ServiceUtils.getPhoneNumber());

      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Calls ServiceUtils.clearSession off the UI thread. The result is always empty and
   * onPostExecute does nothing, so failures are only printed.
   */
  private final class SessionCleanupTask
      extends AsyncTask {

    private SessionCleanupTask() {
    }

    protected final Object doInBackground(Object[] objectArr) {
      return clearSession();
    }

    private String clearSession() {
      try {
        ServiceUtils.clearSession();
        return "";
      } catch (Exception e) {
        e.printStackTrace();
        return "";
      }

    }

    protected final void onPostExecute(Object obj) {

    }

  }

  public void onContactClick(View v) {
    // Opens a phone-number picker; the result comes back in onActivityResult under
    // contactRequestCode.
    Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
        ContactsContract.Contacts.CONTENT_URI);
    contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
    startActivityForResult(contactPickerIntent, contactRequestCode);
  }

  private void confirmExit() {

    // Yes unregisters, finishes and kills the process, so nothing after killProcess runs. No just
    // closes the dialog.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Exit");
    builder.setMessage("Do you want to Exit ?");
    builder.setNegativeButton(android.R.string.no, null);
    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // Passing null is accepted because onUnRegisterClick never reads its view argument.
        onUnRegisterClick(null);
        finish();
        Process.killProcess(Process.myPid());
      }

    }).create().show();
  }

  /**
   * Method to append the digit in to the DialedNumber View.
   *
   * @param dig digit to be appended
   */
  private void appendDigit(String dig) {

    String dialedNoTxt = dialedNumber.getText().toString();
    selectionStart = dialedNumber.getSelectionStart();

    // Inserts at the cursor rather than at the end. For example, with 123 and the cursor at 1,
    // appending 9 gives 1923 and moves the cursor to 2.
    dialedNoTxt = dialedNoTxt.substring(0, selectionStart) + dig
        + dialedNoTxt.substring(selectionStart, dialedNoTxt.getBytes().length);

    selectionStart = selectionStart + 1;
    dialedNumber.setText(dialedNoTxt);
    dialedNumber.setSelection(selectionStart);

  }

  /**
   * Clears the logged-in flag, finishes the current instance and opens StartActivity. It is called
   * from the signal handlers and from the sign-out menu item.
   */
  public final void logout() {
    SharedPreferences sharedPreferences = getSharedPreferences("user_acc_pref", MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();

    editor.putBoolean(Constants.PREF_LOGGED_IN, false);
    editor.commit();
    editor.apply();

    activityInstance.finish();
    activityInstance.startActivity(new Intent(activityInstance, StartActivity.class));
  }
  /*
   * Navigation bar click events handled for drawer
   */
  public void navigationMenuOnClick(View view) {

    // Handles clicks on the drawer's own views. Menu items are handled separately by the listener
    // set in onCreate.
    switch (view.getId()) {
      case R.id.navCalllog:
        drawerLayout.closeDrawers();
        break;
      case R.id.navSubMenuQRscanner:
        drawerLayout.closeDrawers();
        break;
      case R.id.navSubMenuPaymentsVoucher:
        drawerLayout.closeDrawers();

        startActivity(new Intent(this, VoucherPaymentActivity.class));

        break;
      case R.id.navSubMenuPaymentsFundTransfer:
        drawerLayout.closeDrawers();

        startActivity(new Intent(this, FundTransferActivity.class));

        break;

      case R.id.navMenuMyaccount:
        drawerLayout.closeDrawers();

        startActivity(new Intent(this, myaccount.class));
        break;
      case R.id.navMenuAbout:
        drawerLayout.closeDrawers();
        startActivity(new Intent(this, AboutActivity.class));

        break;

      // Makes the same preference change as logout, done inline.
      case R.id.navMenuReset:
        drawerLayout.closeDrawers();

        SharedPreferences sharedPreferences = getSharedPreferences("user_acc_pref", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean(Constants.PREF_LOGGED_IN, false);
        editor.commit();

        activityInstance.finish();
        activityInstance.startActivity(new Intent(activityInstance, StartActivity.class));
        break;

      // Exit is offered only when no call is active or the service is unbound. During a call the
      // click only closes the drawer.
      case R.id.navMenuLogout:
        drawerLayout.closeDrawers();
        try {
          if (AppState.sipService == null || !AppState.sipService.isCallActive()) {

            confirmExit();
          }
        } catch (RemoteException e) {

        }

        break;
      default:
        break;
    }

  }

  /**
   * Calls on number click.
   *
   * @param view the view
   */
  public void numberOnClick(View view) {

    // The field is looked up again on every click. It is capped at 40 characters: with 39, one
    // more digit is added; at 40, further presses do nothing, not even the flash.
    dialedNumber = (PhoneNumberText) findViewById(R.id.dailedNumber);

    if (dialedNumber.getText().toString()
        .length() < 40) {

      // Flash effect: fades out over 100 ms and back once (one repeat in reverse), about 200 ms in
      // total.
      Animation animation = new AlphaAnimation(1.0f, 0.0f);
      animation.setDuration(100);
      animation.setInterpolator(new LinearInterpolator());
      animation.setBackgroundColor(android.R.color.white);
      animation.setRepeatCount(1);
      animation.setRepeatMode(Animation.REVERSE);
      view.startAnimation(animation);

      switch (view.getId()) {
        case R.id.num_one:
          appendDigit("1");
          break;
        case R.id.num_two:
          appendDigit("2");
          break;
        case R.id.num_three:
          appendDigit("3");
          break;
        case R.id.num_four:
          appendDigit("4");
          break;
        case R.id.num_five:
          appendDigit("5");
          break;
        case R.id.num_six:
          appendDigit("6");
          break;
        case R.id.num_seven:
          appendDigit("7");
          break;
        case R.id.num_eight:
          appendDigit("8");
          break;
        case R.id.num_nine:
          appendDigit("9");
          break;
        case R.id.num_star:
          appendDigit("*");
          break;
        case R.id.num_zero:
          appendDigit("0");
          break;
        case R.id.num_hash:
          appendDigit("#");
          break;
        default:
          break;
      }
    }

  }

  @Override
  public void setTitle(CharSequence title) {
    this.title = title;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    // History and code 5 both return the chosen number in the result extra. On RESULT_OK that
    // number replaces the dialed text.
    if (requestCode == historyRequestCode && resultCode == Activity.RESULT_OK) {
      String number = data.getStringExtra("result");

      dialedNumber.setText(number);

    }

    if (requestCode == numberRequestCode && resultCode == Activity.RESULT_OK) {
      String number = data.getStringExtra("result");

      dialedNumber.setText(number);

    }
    // Contact picks are handled only when data came back; the current number is cleared before the
    // lookup.
    if (requestCode == contactRequestCode && data != null) {

      Uri selectedContactUri = data.getData();
      if (resultCode == Activity.RESULT_OK) {
        this.clearNumber();

        // get a reference to the contact content provider
        ContentResolver contentResolver = getContentResolver();
        // create a reference to a cursor to run through the returned records
        // execute the query on the data

        Cursor cursor = contentResolver.query(selectedContactUri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {

          // The _ID of the picked row is matched against the phone table's _ID in the second
          // query.
          String contactId = cursor.getString(cursor
              .getColumnIndex(ContactsContract.Contacts._ID));
          // The column holds 1 when the contact has a number; any other value reads as false.
          boolean hasPhone = Boolean.parseBoolean(cursor.getString(cursor
              .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))
              .equalsIgnoreCase("1") ? "true" : "false");

          if (hasPhone) {
            Cursor phones = contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone._ID + " = ?",
                new String[]{contactId}, null);

            // If several rows match, the last one wins, because each row overwrites the field.
            while (phones.moveToNext()) {
              String number = phones.getString(phones
                  .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
              // Keeps only letters and digits. For example, +12 (34) 5-6 becomes 123456.
              number = number.replaceAll("[^a-zA-Z0-9]+", "");

              dialedNumber.setText(number);

            }
            phones.close();
          }

        }
        if (cursor != null) {
          cursor.close();
        }

      }
    }

  }

  /**
   * Back never leaves the screen directly. With no active call it asks whether to exit; during a
   * call, or if the check throws, it does nothing.
   */
  @Override
  public void onBackPressed() {
    try {
      if (AppState.sipService == null || !AppState.sipService.isCallActive()) {

        confirmExit();
      }
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  // for redialing
  public void onCallHistoryClick(View v) {

    // CallHistoryFragment is started as an activity, and its chosen number comes back under
    // historyRequestCode.
    Intent i = new Intent(this, CallHistoryFragment.class);
    this.startActivityForResult(i, historyRequestCode);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // On Android 6 and later, the microphone permission is requested at runtime. The request is
    // not waited on, so binding and registration go ahead regardless.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      int hasRecordAudioPermission = checkSelfPermission(
          Manifest.permission.RECORD_AUDIO);

      if (hasRecordAudioPermission != PackageManager.PERMISSION_GRANTED) {

        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
            1);
      }
    }

    // Bind and start SipService
    setContentView(R.layout.activity_main);
    serviceIntent = new Intent(this, SipService.class);

    // BIND_AUTO_CREATE creates the service if needed; registration then starts in
    // onServiceConnected.
    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    // fetch signal messages mainly for status messages
    this.registerReceiver(this.signalReceiver, new IntentFilter(
        "com.Oasiscalz.ua.homereceiver"), SignalTypes.SIGNAL_PERMISSION, null);

    SharedPreferences sharedPreferences = getSharedPreferences("user_acc_pref", MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();

    // Records that the main screen has been opened, in the same preference file as the login flag.
    editor.putBoolean(Constants.PREF_MAIN_OPENED, true);
    editor.commit();
    editor.apply();

    // From here on, the static helpers such as showStatus and logout act on this instance.
    activityInstance = this;
    appContext = getApplicationContext();

    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    StrictMode.setThreadPolicy(policy);

    dialHelper = new CallLogHelper(this);

    this.prefs = getSharedPreferences("user_acc_pref", MODE_PRIVATE);
    headerData = prefs.getString("PREF_HEADER_DATA", null);
    balanceUrl = prefs.getString("PREF_BALANCE_URL", null);

    // Keeps the soft keyboard hidden; digits come from the on-screen pad.
    this.getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    this.initialized = true;
    // Stored in AppState for shared use.
    AppState.audioManager = (AudioManager) MainActivity.this.getSystemService(Context.AUDIO_SERVICE);
    // Assining the toolbar object ot the view and setting the the
    // Action bar to our toolbar

    toolbar = (Toolbar) findViewById(R.id.tool_bar);
    setSupportActionBar(toolbar);

    title = originalTitle = getTitle();

    drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

    Drawable leftShadowDrawable = drawerLayout.getResources()
        .getDrawable(R.drawable.drawer_shadow);
    drawerLayout.setDrawerShadow(leftShadowDrawable, GravityCompat.START);

    // Ties the toolbar icon to the drawer; onPostCreate calls syncState so the icon matches the
    // drawer's state.
    drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
        R.string.drawer_open, R.string.drawer_close) {

      @Override
      public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);

      }

      @Override
      public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);

      }
    };
    drawerLayout.setDrawerListener(drawerToggle);

    navigationView = (NavigationView) findViewById(R.id.navigation);
    navigationView
        .setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
          @Override
          public boolean onNavigationItemSelected(MenuItem menuItem) {
            drawerLayout.closeDrawers();
            Context context = MainActivity.this;
            switch (menuItem.getItemId()) {

              case R.id.nav_settings:
                context.startActivity(new Intent(context,
                    SettingsPreferenceActivity.class));
                break;
              // Signs out only when no call is active or the service is unbound; otherwise the
              // drawer just closes.
              case R.id.nav_signout:
                try {
                  if (AppState.sipService == null || !AppState.sipService.isCallActive()) {
                    logout();
                  }
                } catch (RemoteException e) {

                }
                break;
              default:
                break;
            }

            // Returns true for every item, which marks it as handled.
            return true;


          }

        });

    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // The toolbar's navigation icon toggles the left drawer.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
          drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
          drawerLayout.openDrawer(Gravity.LEFT);
        }

      }
    });


    this.statusText = (TextView) this.findViewById(R.id.statusTxt);
    this.dialedNumber = (PhoneNumberText) this.findViewById(R.id.dailedNumber);
    this.dialedNumber.setRawInputType(InputType.TYPE_CLASS_TEXT);
    this.dialHelper = new CallLogHelper(this);

    this.backDeleteButton = (ImageButton) this.findViewById(R.id.backDelete);
    this.zeroButton = (LinearLayout) this.findViewById(R.id.num_zero);

    CircleButton phoneDial = (CircleButton) this.findViewById(R.id.phone_dial);
    phoneDial.setOnClickListener(new View.OnClickListener() {
      public final void onClick(View v) {

        ConnectivityManager connectivityManager = (ConnectivityManager) MainActivity.this
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();

        // Requires a network that is active, connected and available; otherwise only a toast is
        // shown.
        if (network != null && network.isConnected() && network.isAvailable()) {
          AppState.numberToDial = MainActivity.this.dialedNumber.getText().toString();
          // Removes whitespace anywhere in the number; for example, 012 345 becomes 012345.
          AppState.numberToDial = AppState.numberToDial.replaceAll("\\s", "");
          try {
            ServiceUtils.initialize();
          } catch (Exception e) {
          }

          // With an empty field, this press fills it from dialHelper.getLastContactId() instead of
          // calling; the next press dials that number.
          if (AppState.numberToDial.equals("")) {

            String lastNumber = MainActivity.this.dialHelper.getLastContactId();
            MainActivity.this.dialedNumber.setText(lastNumber);

          } else {

            // A *121* prefix means a recharge. The PIN is taken from the raw field after the first
            // five characters. For example, *121*5678# gives 5678#, which submitRecharge reduces
            // to 5678.
            if (AppState.numberToDial.startsWith("*121*")) {

              MainActivity.this.progressDialog = new ProgressDialog(MainActivity.this);
              MainActivity.this.progressDialog.setMessage("Loading ...");
              MainActivity.this.progressDialog.show();

              String finalpin = MainActivity.this.dialedNumber.getText().toString();

              finalpin = finalpin.substring(5, MainActivity.this.dialedNumber
                  .getText().toString().length());
              new RechargeTask().execute(new String[]{finalpin});

            } else if (!AppState.numberToDial.equals("") && AppState.numberToDial.length() > 0) {

              // The number is left in AppState.numberToDial; the intent itself carries no extras.
              AppState.numberToDial = AppState.numberToDial.replaceAll("\\s", "");
              Intent call = new Intent(MainActivity.this, CallLandingActivity.class);
              startActivity(call);

            }


          }

        } else {

          Toast
              .makeText(MainActivity.this.getApplicationContext(),
                  "Please Check your Internet Connection",
                  Toast.LENGTH_SHORT).show();
        }
      }
    });

    this.backDeleteButton.setOnClickListener(new View.OnClickListener() {
        public final void onClick(View v) {

          selectionStart = MainActivity.this.dialedNumber.getSelectionStart();
          selectionEnd = MainActivity.this.dialedNumber.getSelectionEnd();

          dialedText = MainActivity.this.dialedNumber.getText().toString();

          String lastNoTxt = MainActivity.this.dialedText;

          // With no selection and the cursor at the start, there is nothing to delete and the text
          // is set back unchanged. With 1234 and the cursor at 2, the result is 134 with the
          // cursor at 1. With positions 1 to 3 selected, 1234 becomes 14 with the cursor at 1.
          if (selectionStart == 0 && selectionEnd == 0) {
          } else if (selectionStart == selectionEnd && selectionStart > 0) {

            // Remove the character before the cursor
            String rightOfCursor = MainActivity.this.dialedText
          		  .substring(selectionStart, MainActivity.this.dialedText.getBytes().length);
            String leftOfCursor = MainActivity.this.dialedText.substring(0,
  	             selectionStart);
            leftOfCursor = leftOfCursor.substring(0, (leftOfCursor.getBytes()).length-1);

            lastNoTxt = leftOfCursor+rightOfCursor;
            selectionStart = selectionStart - 1;


          } else if (selectionStart != selectionEnd) {
            // Remove the selected text

            lastNoTxt = MainActivity.this.dialedText.substring(0,
                selectionStart)
                + MainActivity.this.dialedText
                .substring(selectionEnd,
                    MainActivity.this.dialedText.getBytes().length);
          }
          MainActivity.this.dialedNumber.setText(lastNoTxt);
          // setText resets the cursor, so the computed position is restored afterwards.
          MainActivity.this.dialedNumber.setSelection(selectionStart);


        }
      });

    // A long press clears the whole number; returning true stops a normal click from also firing.
    this.backDeleteButton.setOnLongClickListener(new View.OnLongClickListener() {
      public boolean onLongClick(View view) {
        MainActivity.this.clearNumber();
        return true;
      }
    });

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    // No items are added, so the options menu stays empty.
    super.onCreateOptionsMenu(menu);

    return true;

  }

  // Disconnect SipService when Main Activity destroyed
  @Override
  protected void onDestroy() {
    // Any exception is swallowed so that super.onDestroy still runs.
    try {

      unregisterReceiver(this.signalReceiver);
      if (serviceBound) {
        unbindService(serviceConnection);
        serviceBound = false;
      }

    } catch (Exception e) {

    }

    super.onDestroy();
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Syncs the drawer icon after the state has been restored.
    drawerToggle.syncState();

  }

  @Override
  protected void onPostResume() {
    // The balance is refreshed on every resume.
    super.onPostResume();
    (new BalanceTask()).execute(new String[]{});

  }

  // If the microphone can't be used, clear the session in the background
  @Override
  protected void onResume() {
    // The microphone probe runs on every resume. If it throws, the exception is swallowed and no
    // cleanup runs.
    try {
      if (!isMicAvailable()) {
        (new SessionCleanupTask()).execute(new String[]{});

      }

    } catch (Exception e) {

    }

    super.onResume();

  }

  // Stop Sip service
  public void onShutdown(View v) {
    // Asks the service to shut down only when bound, then stops it. If shutdown throws
    // RemoteException, stopService is skipped, but finish still runs.
    try {
      if (serviceBound) {
        AppState.sipService.shutdown();

      }
      stopService(serviceIntent);

    } catch (RemoteException e) {
      e.printStackTrace();
    }
    finish();
  }

  // Unregister from the SIP server
  public void onUnRegisterClick(View v) {
    // Unregisters only while bound; errors are only printed.
    try {

      if (serviceBound) {
        AppState.sipService.unregister();

      }

    } catch (RemoteException e) {
      e.printStackTrace();
    }

  }

}
