/*
 * Tests MainActivity's account features against the local operator server. They cover the balance
 * and number in the drawer header after the first resume, a recharge PIN dialled on the keypad, a
 * failing microphone start that makes the app clear the session, and dialling with no active
 * network. MicInUse is a Robolectric shadow that makes AudioRecord's native start fail.
 */
package com.prirara.zeo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.prirara.zeo.service.AppTestBase;
import com.rubymax.app.dial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {

    /** A microphone that another app holds: recording can't start. */
    @Implements(AudioRecord.class)
    public static class MicInUse {
        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            // A negative result makes starting a recording fail.
            return -1;
        }
    }

    String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void theBalanceAndNumberShowAfterTheFirstResume() throws Exception {
        // The same key as Constants.PREF_LOGGED_IN.
        prefs.edit().putBoolean("PREF_LOGGED_IN", true).commit();
        Robolectric.buildActivity(StartActivity.class).setup();
        // Resumed, not yet shown: the balance can come before the drawer's first layout.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).create().start()
                .postCreate(null).resume().postResume().get();
        waitFor("the balance", () -> !text(main, R.id.balanceTxt).isEmpty());
        // The drawer header is child 0 of navigationView; it must show the same balance as the
        // main screen.
        View header = main.navigationView.getHeaderView(0);
        assertEquals(text(main, R.id.balanceTxt), ((TextView) header.findViewById(R.id.navMenuBalanceTxt)).getText().toString());
        // 1001 is the account AppTestBase stores.
        assertEquals("1001", ((TextView) header.findViewById(R.id.phonenumber_navigation)).getText().toString());
    }

    /**
     * Dials *121*123456# and presses dial; 123456 is the server's PIN worth 5.00.
     */
    void dialRecharge(MainActivity main) {
        main.findViewById(R.id.num_star).performClick();
        main.findViewById(R.id.num_one).performClick();
        main.findViewById(R.id.num_two).performClick();
        main.findViewById(R.id.num_one).performClick();
        main.findViewById(R.id.num_star).performClick();
        for (int key : new int[] {R.id.num_one, R.id.num_two, R.id.num_three, R.id.num_four, R.id.num_five,
                R.id.num_six, R.id.num_hash}) {
            main.findViewById(key).performClick();
        }
        main.findViewById(R.id.phone_dial).performClick();
    }

    String rechargeStatus() throws InterruptedException {
        // The title is matched exactly, three trailing spaces included.
        waitFor("the recharge status", () -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog
                && "Recharge Status   ".equals(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle()));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.dismiss();
        // Reset so the next call waits for a new dialog instead of finding this one.
        ShadowAlertDialog.reset();
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void aRechargePinCreditsOnce() throws Exception {
        MainActivity main = launchLoggedIn();
        dialRecharge(main);
        // The account's 10.00 plus the PIN's 5.00 gives 15.00.
        assertEquals("Recharged 5.00, balance 15.00", rechargeStatus());
        waitFor("the new balance", () -> "15.00".equals(text(main, R.id.balanceTxt)));
        // Dialling again sends the same PIN, which the server now holds as used.
        main.findViewById(R.id.phone_dial).performClick();
        assertEquals("Invalid or used PIN", rechargeStatus());
    }

    @Test
    @Config(shadows = MicInUse.class)
    public void aBusyMicrophoneClearsTheSession() throws Exception {
        launchLoggedIn();
        // The server records each account whose session was cleared.
        waitFor("the clearsession request", () -> server.clearedSessions.contains("1001"));
    }

    @Test
    public void withoutNetworkDialAsksForIt() throws Exception {
        MainActivity main = launchLoggedIn();
        // With no active network info the app sees no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // One digit, so the pad holds a number when dial is pressed.
        main.findViewById(R.id.num_one).performClick();
        main.findViewById(R.id.phone_dial).performClick();
        assertEquals("Please Check your Internet Connection", ShadowToast.getTextOfLatestToast());
    }
}
