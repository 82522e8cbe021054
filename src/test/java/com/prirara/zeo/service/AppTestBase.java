package com.prirara.zeo.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.prirara.zeo.ui.MainActivity;
import com.prirara.zeo.ui.StartActivity;
import com.prirara.zeo.utils.Constants;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import operator.OperatorServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The operator's server on this machine, and the app started as Android starts it. */
public abstract class AppTestBase {

    protected static OperatorServer server;
    protected Application app;
    protected SharedPreferences prefs;
    protected SipService service;

    @BeforeClass
    public static void startServer() throws Exception {
        server = OperatorServer.start("--host", "127.0.0.1", "--sip", "0", "--http", "0", "--ring", "3000",
                "--opcode", "4711", "--account", "1001:secret:10.00", "--pin", "123456:5.00", "--busy", "999",
                "--hangup", "888");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * A new process: no SIP agent yet; the account, the stand-in's address and a call token in
     * user_acc_pref; SipService bound.
     */
    @Before
    public void setUpApp() {
        if (SipService.sipAgent != null) {
            SipService.sipAgent.sipProvider.a();
        }
        SipService.sipAgent = null;
        SipService.registrationSession = null;
        SipService.activeCall = null;
        app = RuntimeEnvironment.getApplication();
        String sip = "127.0.0.1:" + server.sipPort();
        prefs = app.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
        prefs.edit().clear().putString("PREF_USER_NAME", "1001").putString("PREF_USER_PASSWORD", "secret")
                .putString("PREF_SIP_HOST", sip).putString("PREF_OUTBOUND_HOST", sip).putString("PREF_DUDATA_HOST", sip)
                .putString("PREF_OPCODE", "4711").putString("PREF_BALANCE_URL", server.baseUrl())
                .putString(Constants.PREF_ENCRYPTED_PASSWORD, "token1234").commit();
        Intent intent = new Intent(app, SipService.class);
        service = Robolectric.buildService(SipService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, SipService.class), service.onBind(intent));
    }

    /**
     * Runs the main looper until the condition holds, failing after a minute (a REGISTER with no
     * answer times out after 32 s).
     */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Waits for the app to ask for the activity; returns the intent. */
    protected Intent started(Class<? extends Activity> type) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(type.getSimpleName() + " to be started", () -> {
            next[0] = shadowOf(app).getNextStartedActivity();
            return next[0] != null && new ComponentName(app, type).equals(next[0].getComponent());
        });
        return next[0];
    }

    /** The activity that the app asked to start next, created and shown. */
    protected <T extends Activity> T startedActivity(Class<T> type) throws InterruptedException {
        return Robolectric.buildActivity(type, started(type)).setup().get();
    }

    /** Waits for a broadcast of the action whose extra has the value; returns it. */
    protected Intent broadcast(String action, String extra, int value) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(action + " " + extra + " " + value, () -> {
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if (action.equals(intent.getAction()) && intent.getIntExtra(extra, -1) == value) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A later launch: StartActivity fetches the operator's settings, then MainActivity opens. */
    protected MainActivity launchLoggedIn() throws InterruptedException {
        prefs.edit().putBoolean(Constants.PREF_LOGGED_IN, true).commit();
        Robolectric.buildActivity(StartActivity.class).setup();
        return startedActivity(MainActivity.class);
    }
}
