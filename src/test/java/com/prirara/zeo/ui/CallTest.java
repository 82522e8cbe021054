/*
 * Drives calls end to end through the UI under Robolectric. dial keys digits in on the main screen
 * and opens the in-call screen, and each test then waits on the status text, on the server's state
 * or on recorded audio. PlayedAudio is installed as the AudioTrack shadow for the whole class and
 * sums what the app plays in static fields, which the tests poll from their own thread. Waiting
 * goes through waitFor from the base class. main is created by the first dial of a test, and later
 * steps reuse it.
 */
package com.prirara.zeo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.widget.TextView;

import com.prirara.zeo.service.AppTestBase;
import com.prirara.zeo.ui.generic.AppState;
import com.rubymax.app.dial.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallTest.PlayedAudio.class)
public class CallTest extends AppTestBase {

    /**
     * Indexed by digit value, so KEYS[digit - '0'] maps '0' to num_zero and '7' to num_seven; any
     * other character gives an index outside 0 to 9 and throws.
     */
    static final int[] KEYS = {R.id.num_zero, R.id.num_one, R.id.num_two, R.id.num_three, R.id.num_four,
            R.id.num_five, R.id.num_six, R.id.num_seven, R.id.num_eight, R.id.num_nine};

    /** Records what the app plays. */
    @Implements(AudioTrack.class)
    public static class PlayedAudio extends ShadowAudioTrack {
        /**
         * These fields are static, so the count adds up over every AudioTrack the app opens. They
         * are volatile because the audio thread writes them while the test thread reads them in
         * waitFor.
         */
        static volatile int samples;
        static volatile short last;

        /**
         * Robolectric runs this in place of the framework's native write for short buffers;
         * returning size reports every sample as written.
         */
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            samples += size;
            // The final sample of this write, which the talk test compares with the microphone's
            // constant level.
            last = data[offset + size - 1];
            return size;
        }
    }

    /**
     * JUnit makes a new instance for each test, so this field starts null in each test and keeps
     * the screen that a second dial or a later step reuses.
     */
    MainActivity main;

    /** Keys in the number on the dial pad and presses dial; the in-call screen opens. */
    CallLandingActivity dial(String number) throws Exception {
        if (main == null) {
            main = launchLoggedIn();
        }
        for (char digit : number.toCharArray()) {
            // For "1002" this clicks num_one, num_zero, num_zero and num_two, in that order.
            main.findViewById(KEYS[digit - '0']).performClick();
        }
        main.findViewById(R.id.phone_dial).performClick();
        return startedActivity(CallLandingActivity.class);
    }

    /** The reason of the call status that SipService broadcast, once it has. */
    String sent(int callStatus) throws InterruptedException {
        // Blocks until SipService has broadcast this status on the in-call receiver action, then
        // reads its reason extra; for status 180 the tests expect "Ringing".
        return broadcast("com.Oasiscalz.ua.incallreceiver", "SIG_CALL_STATUS", callStatus).getStringExtra("sig_reason");
    }

    void waitForStatus(CallLandingActivity call, String status) throws InterruptedException {
        TextView text = (TextView) call.findViewById(R.id.callStatus);
        // contentEquals compares the CharSequence as shown without a toString, and the text is
        // read again on each poll.
        waitFor(status, () -> status.contentEquals(text.getText()));
    }

    @Test
    public void dialTalkAndHangUp() throws Exception {
        // Every microphone read returns a buffer filled with the constant 1000, so the audio that
        // comes back has a known level.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                Arrays.fill(buffer, offset, offset + size, (short) 1000);
                return size;
            }
        });
        CallLandingActivity call = dial("1002");
        assertEquals("1002", ((TextView) call.findViewById(R.id.callNumber)).getText().toString());
        assertEquals("Ringing", sent(180));
        waitForStatus(call, "Connected");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 12345 is expected to be posted while the call is connected and removed
        // once it ends.
        assertNotNull(shadowOf(notifications).getNotification(12345));
        // The server echoes the call's RTP, so what plays is the app's own microphone after an
        // encode and decode. The tolerance of 64 allows for the loss of that round trip, so the
        // 1000 may come back as a nearby value.
        waitFor("the echoed audio to play", () -> PlayedAudio.samples > 0 && Math.abs(PlayedAudio.last - 1000) < 64);

        // Passing null calls the click handler as the hang-up button would, only without a view.
        call.hangUp(null);
        waitForStatus(call, "Call Closed");
        waitFor("the screen to close", call::isFinishing);
        // The server drops a call from calls when its BYE arrives, so an empty map shows that the
        // app sent one.
        waitFor("the BYE", server.calls::isEmpty);
        assertNull(shadowOf(notifications).getNotification(12345));
    }

    @Test
    public void speakerAudioFlagAndCallActive() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        CallLandingActivity call = dial("1003");
        waitForStatus(call, "Connected");
        assertTrue(AppState.sipService.isCallActive());
        // The starting state is read rather than assumed, so toggling twice must flip it and then
        // restore it, whatever it was.
        boolean speaker = audio.isSpeakerphoneOn();
        call.toggleSpeaker(null);
        assertEquals(!speaker, audio.isSpeakerphoneOn());
        call.toggleSpeaker(null);
        assertEquals(speaker, audio.isSpeakerphoneOn());

        waitFor("audio to be echoed", () -> server.echoedPackets > 0);
        // While the flag is set the app is expected to stop sending audio. The first sleep lets
        // packets already on their way be echoed, and the count must then stay the same over the
        // next 300 ms.
        AppState.sipService.setAudioFlag(true);
        Thread.sleep(300);
        int echoed = server.echoedPackets;
        Thread.sleep(300);
        assertEquals(echoed, server.echoedPackets);
        // Clearing the flag must bring sending back, which shows as the count growing past the
        // frozen value.
        AppState.sipService.setAudioFlag(false);
        waitFor("sending again", () -> server.echoedPackets > echoed);

        call.hangUp(null);
        waitFor("the screen to close", call::isFinishing);
        assertFalse(AppState.sipService.isCallActive());
    }

    @Test
    public void theFarEndHangsUp() throws Exception {
        CallLandingActivity call = dial("888");
        // The test expects the server to hang up 888 on its own shortly after answering, so the
        // screen shows "bye" and then closes.
        assertEquals("Connected", sent(3015));
        waitForStatus(call, "bye");
        waitFor("the screen to close", call::isFinishing);
    }

    @Test
    public void aBusyNumberShowsTheReasonAndCloses() throws Exception {
        CallLandingActivity call = dial("999");
        waitForStatus(call, "Busy Here");
        // The reason stays on screen for a while: right after it shows, the screen is still open,
        // and it closes only later.
        assertFalse(call.isFinishing());
        waitFor("the screen to close", call::isFinishing);
    }

    @Test
    public void hangingUpWhileRingingCancels() throws Exception {
        CallLandingActivity call = dial("1004");
        assertEquals("Ringing", sent(180));
        // Hanging up before the answer is expected to cancel the pending INVITE, which the server
        // ends with 487 Request Terminated, the status waited for below.
        call.hangUp(null);
        waitForStatus(call, "Request Terminated");
        waitFor("the screen to close", call::isFinishing);
    }

    @Test
    public void dialWithNoNumberRedialsTheLast() throws Exception {
        // A busy call ends by itself, which leaves 999 as the last dialed number without a talk
        // phase.
        waitFor("the call to end", dial("999")::isFinishing);
        // The long press on the delete key is used to empty the number field, so the dial press
        // that follows has no number and is expected to bring back the last one.
        main.findViewById(R.id.backDelete).performLongClick();
        main.findViewById(R.id.phone_dial).performClick();
        assertEquals("999", ((TextView) main.findViewById(R.id.dailedNumber)).getText().toString());
    }
}
