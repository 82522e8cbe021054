/*
 * Exercises SipService against the local operator server. The tests cover registration through a
 * logged-in launch, a forbidden password, a timeout against a closed port, unregistering, the
 * operator-code settings fetch, shutdown, and the packet layout from PacketBuilder. Status
 * broadcasts are found by action and sig_status value through AppTestBase.broadcast.
 */
package com.prirara.zeo.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.prirara.zeo.media.PacketBuilder;
import com.prirara.zeo.ui.MainActivity;
import com.prirara.zeo.ui.StartActivity;
import com.prirara.zeo.utils.Constants;
import com.prirara.zeo.utils.SignalTypes;
import com.rubymax.app.dial.R;

import java.net.DatagramSocket;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SipServiceTest extends AppTestBase {

    /**
     * Action of the home receiver's status broadcasts.
     */
    static final String HOME = "com.Oasiscalz.ua.homereceiver";
    /**
     * Action of StartActivity's receiver.
     */
    static final String START = "com.Oasiscalz.ua.startreceiver";

    /**
     * Launches logged in and waits until the status text reads Connected.
     */
    MainActivity connected() throws InterruptedException {
        MainActivity main = launchLoggedIn();
        TextView status = (TextView) main.findViewById(R.id.statusTxt);
        waitFor("Connected", () -> "Connected".contentEquals(status.getText()));
        return main;
    }

    @Test
    public void registersWithAGoodAccount() throws Exception {
        MainActivity main = connected();
        assertEquals("Connected", broadcast(HOME, "sig_status", 3010).getStringExtra("sig_reason"));
        // The server keeps a binding for account 1001 after registering.
        assertTrue(server.bindings.containsKey("1001"));
        // A status sent without the app's permission, as another app sends it, changes nothing.
        PackageInfo other = new PackageInfo();
        other.packageName = "other.app";
        shadowOf(app.getPackageManager()).installPackage(other);
        // Sent from another package's context, so the sender lacks the signal permission.
        app.createPackageContext("other.app", 0)
                .sendBroadcast(new Intent(HOME).putExtra("sig_status", 3011).putExtra("Signal_type", SignalTypes.USERINFO_SIGNALTYPE));
        shadowOf(Looper.getMainLooper()).idle();
        // A delivered 3011 would lead back to StartActivity, as the next test shows; the screen
        // staying up shows it was not delivered.
        assertFalse(main.isFinishing());
    }

    @Test
    public void aWrongPasswordIsForbiddenAndLeadsBackToStart() throws Exception {
        // The server's account is 1001 with password secret, so this one fails.
        prefs.edit().putString("PREF_USER_PASSWORD", "wrong").commit();
        launchLoggedIn();
        assertEquals("Forbidden", broadcast(HOME, "sig_status", 3011).getStringExtra("sig_reason"));
        started(StartActivity.class);
        // The default is true, so this passes only when the flag was stored as false.
        assertFalse(prefs.getBoolean(Constants.PREF_LOGGED_IN, true));
    }

    @Test
    public void noServerTimesOut() throws Exception {
        int closed;
        // Binding and closing a socket yields a local port that nothing listens on.
        try (DatagramSocket socket = new DatagramSocket()) {
            closed = socket.getLocalPort();
        }
        // Only the outbound and data hosts point at the closed port; the SIP host stays on the
        // server.
        prefs.edit().putString("PREF_OUTBOUND_HOST", "127.0.0.1:" + closed)
                .putString("PREF_DUDATA_HOST", "127.0.0.1:" + closed).commit();
        // Built directly, without StartActivity, so no settings fetch replaces the hosts set
        // above.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // waitFor's one-minute limit leaves room for the 32 s REGISTER timeout.
        assertEquals("Timeout", broadcast(HOME, "sig_status", 3012).getStringExtra("sig_reason"));
        waitFor("Timeout shown", () -> "Timeout".contentEquals(((TextView) main.findViewById(R.id.statusTxt)).getText()));
    }

    @Test
    public void unregisterDropsTheBinding() throws Exception {
        connected().onUnRegisterClick(null);
        waitFor("the binding to go", () -> !server.bindings.containsKey("1001"));
    }

    @Test
    public void theOperatorCodeFetchesTheSettings() throws Exception {
        // Calls the service through its stub, with no activity involved.
        ISipService sip = ISipService.SipServiceStub.asInterface(service.onBind(null));
        String host = "127.0.0.1:" + server.sipPort();
        // 4711 is the code the server was started with.
        sip.sendOpcode(host, "4711");
        JSONObject settings = new JSONObject(broadcast(START, "sig_status", 3000).getStringExtra("udpresponse"));
        assertEquals(host, settings.getString("sip"));
        assertEquals(host, settings.getString("outBound"));
        assertEquals(server.baseUrl(), settings.getString("balance"));
        // 20 is the ptimeTcp value inside the nested omsSettings string.
        assertEquals(20, new JSONObject(settings.getString("omsSettings")).getInt("ptimeTcp"));

        // An unknown code comes back as status 3001 with "emptyRes".
        sip.sendOpcode(host, "0000");
        assertEquals("emptyRes", broadcast(START, "sig_status", 3001).getStringExtra("udpresponse"));
    }

    @Test
    public void shutdownUnregistersAndHaltsTheProvider() throws Exception {
        MainActivity main = connected();
        // Binding a new socket to this port succeeds only once the provider has released it.
        int port = SipService.sipAgent.sipProvider.port;
        main.onShutdown(null);
        waitFor("the SIP port to be free", () -> {
            try (DatagramSocket socket = new DatagramSocket(port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(main.isFinishing());
        waitFor("the binding to go", () -> !server.bindings.containsKey("1001"));
    }

    @Test
    public void packetHasAStunHeaderThenTheIdAndTheKey() {
        byte[] key = {1, 2, 3, 4, 5, 6};
        byte[] packet = PacketBuilder.buildPacket(key);
        assertArrayEquals(new byte[] {0, 1, 0, 24, 0x21, 0x12, (byte) 0xA4, 0x42}, Arrays.copyOf(packet, 8));
        // 44 bytes in all: a 20-byte header whose length field is 44 - 20 = 24, then two
        // attributes.
        assertEquals(44, packet.length);
        // First attribute: type 6, length 5, then five digits at bytes 24 to 28, padded up to byte
        // 32.
        assertArrayEquals(new byte[] {0, 6, 0, 5}, Arrays.copyOfRange(packet, 20, 24));
        assertTrue(new String(packet, 24, 5).matches("[0-9]{5}"));
        // Second attribute: type 10, length 6, then the key's six bytes at 36 to 41, padded up to
        // 44.
        assertArrayEquals(new byte[] {0, 10, 0, 6, 1, 2, 3, 4, 5, 6}, Arrays.copyOfRange(packet, 32, 42));
    }
}
