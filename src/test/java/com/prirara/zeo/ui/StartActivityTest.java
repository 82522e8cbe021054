/*
 * Covers the login screen and leaving the account: a first launch with no saved settings, a launch
 * that skips the form, an unknown operator code, reset, sign-out and logout. It also covers
 * pointing a fresh install at a second server. The tests set preferences before building
 * StartActivity, because what it shows depends on them. They then check the preferences, toasts,
 * started screens and the server's registrations. The last test runs its own OperatorServer, so
 * the server the app registers with tells which settings it used.
 */
package com.prirara.zeo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.prirara.zeo.service.AppTestBase;
import com.prirara.zeo.utils.Constants;
import com.rubymax.app.dial.R;

import operator.OperatorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest extends AppTestBase {

    StartActivity firstLaunch() {
        // Removing the saved credentials, along with the hosts and balance URL that the operator
        // settings supply, makes the screen behave as on a first launch: the form shows and the
        // settings must be fetched again.
        prefs.edit().remove("PREF_USER_NAME").remove("PREF_USER_PASSWORD").remove("PREF_OUTBOUND_HOST")
                .remove("PREF_DUDATA_HOST").remove("PREF_BALANCE_URL").commit();
        return logIn(Robolectric.buildActivity(StartActivity.class).setup().get());
    }

    /**
     * Fills in the test account's user and password and presses login. The screen is returned so
     * that callers can check whether it stays or finishes.
     */
    StartActivity logIn(StartActivity start) {
        ((EditText) start.findViewById(R.id.userName)).setText("1001");
        ((EditText) start.findViewById(R.id.password)).setText("secret");
        start.findViewById(R.id.login).performClick();
        return start;
    }

    void waitForConnected(MainActivity main) throws InterruptedException {
        waitFor("Connected", () -> "Connected".contentEquals(((TextView) main.findViewById(R.id.statusTxt)).getText()));
    }

    @Test
    public void firstLaunchLogsInFetchesTheSettingsAndRegisters() throws Exception {
        firstLaunch();
        MainActivity main = startedActivity(MainActivity.class);
        assertTrue(prefs.getBoolean(Constants.PREF_LOGGED_IN, false));
        // Both values come from the settings the server sends back for the operator code: its own
        // SIP address and its HTTP base URL.
        assertEquals("127.0.0.1:" + server.sipPort(), prefs.getString("PREF_OUTBOUND_HOST", null));
        assertEquals(server.baseUrl(), prefs.getString("PREF_BALANCE_URL", null));
        waitForConnected(main);
        // A binding for 1001 shows that the REGISTER passed the server's digest check.
        assertTrue(server.bindings.containsKey("1001"));
    }

    @Test
    public void aLaterLaunchSkipsTheForm() throws Exception {
        // With the logged-in flag set, the form is hidden and the main screen is started without a
        // login.
        prefs.edit().putBoolean(Constants.PREF_LOGGED_IN, true).commit();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(View.GONE, start.findViewById(R.id.loginForm).getVisibility());
        startedActivity(MainActivity.class);
    }

    @Test
    public void anUnknownOperatorCodeKeepsTheForm() throws Exception {
        // The server answers an operator code it does not know with 404, so fetching the settings
        // fails.
        prefs.edit().putString("PREF_OPCODE", "0000").commit();
        StartActivity start = firstLaunch();
        waitFor("the toast", () -> "UDP Fetch Fail".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, start.findViewById(R.id.loginForm).getVisibility());
        assertFalse(start.isFinishing());
        // No screen may be started after the failure.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void resetAndSignOutLeadBackToStart() throws Exception {
        MainActivity main = launchLoggedIn();
        waitFor("the drawer's header", () -> main.findViewById(R.id.navMenuReset) != null);
        main.findViewById(R.id.navMenuReset).performClick();
        started(StartActivity.class);
        // The default of true makes this pass only if false is stored, not if the key is merely
        // missing.
        assertFalse(prefs.getBoolean(Constants.PREF_LOGGED_IN, true));

        // Logging in again gives a fresh main screen to sign out from through the navigation menu.
        MainActivity again = launchLoggedIn();
        ((NavigationView) again.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.nav_signout, 0);
        started(StartActivity.class);
        assertFalse(prefs.getBoolean(Constants.PREF_LOGGED_IN, true));
    }

    @Test
    public void logoutAsksThenUnregisters() throws Exception {
        MainActivity main = launchLoggedIn();
        waitForConnected(main);
        waitFor("the drawer's header", () -> main.findViewById(R.id.navMenuLogout) != null);
        main.findViewById(R.id.navMenuLogout).performClick();
        AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Do you want to Exit ?", shadowOf(exit).getMessage().toString());
        // On the server, a binding goes only when a REGISTER with Expires 0 arrives, so its
        // removal shows that the app unregistered.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the binding to go", () -> !server.bindings.containsKey("1001"));
    }

    @Test
    public void theStartScreensSettingsPointAFreshInstallAtTheServer() throws Exception {
        // Port 0 lets the system pick free ports, and sipPort() then reports the one bound. This
        // server has the same account the test logs in with, under operator code 4711.
        OperatorServer other = OperatorServer.start("--host", "127.0.0.1", "--sip", "0", "--http", "0",
                "--opcode", "4711", "--account", "1001:secret:10.00");
        // Cleared so that a binding for 1001 found there afterwards can only come from this test.
        server.bindings.clear();
        try {
            // An empty preference store stands for a fresh install.
            prefs.edit().clear().commit();
            StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
            start.findViewById(R.id.settings).performClick();
            SettingsPreferenceActivity settings = startedActivity(SettingsPreferenceActivity.class);
            ((EditTextPreference) settings.findPreference("PREF_SIP_HOST")).setText("127.0.0.1:" + other.sipPort());
            ((EditTextPreference) settings.findPreference("PREF_OPCODE")).setText("4711");
            // The outbound host is not among the settings this screen offers.
            assertNull(settings.findPreference("PREF_OUTBOUND_HOST"));
            logIn(start);
            startedActivity(MainActivity.class);
            waitFor("the registration with the other server", () -> other.bindings.containsKey("1001"));
            assertFalse(server.bindings.containsKey("1001"));
        } finally {
            // Stopped in finally so that its sockets and threads go even when an assertion fails.
            other.stop();
        }
    }
}
