/*
 * Base class for one call's audio. The constructor opens an RtpPlayer codec handle and builds a
 * microphone AudioRecord and a voice-call AudioTrack at the codec's sample rate. It also copies
 * transport tuning values from the CallSettings singleton. decodeAndPlay() turns received payloads
 * into PCM through that handle and writes them to the track. Subclasses supply start() and stop().
 */
package com.prirara.zeo.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.zayan.sip.media.RtpPlayer;
import com.prirara.zeo.logging.Tag;
import com.prirara.zeo.logging.TagFactory;
import com.prirara.zeo.media.call.CallManager;
import com.prirara.zeo.media.codec.Codec;
import com.prirara.zeo.media.codec.CodecConfig;
import com.prirara.zeo.service.CallSettings;
import com.prirara.zeo.utils.Constants;

import java.net.InetAddress;
import java.net.UnknownHostException;

public abstract class MediaSession {

    short[] scrambleKey = new short[] {0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public static String callIdPrefix = "call_id:123456789@123";

    Tag tag = TagFactory.create(CallManager.class);

    /**
     * Frame length handed to RtpPlayer.open as a short.
     */
    final int frameLength = 12;

    public final int bufferSize = 2048;

    public int mediaPort = 0;

    public InetAddress address = null;

    /**
     * Handle returned by RtpPlayer.open
     */
    public int handle = 0;

    int pending = 0;

    /*
     * Microphone capture
     */
    public AudioRecord recorder = null;

    public AudioTrack player = null;

    Codec codec = null;

    boolean started = false;

    /**
     * Host IP
     */
    public String host = "";

    public int ptimeTcp = 10;

    public String ptimeUdp = "11";

    public int omsTcpSockInc = 5;
    public int omsTcpNewPortCount = 100;

    public int omsUdpSockInc = 60;
    public int omsUdpSpCount = 50;

    public String param;

    public boolean vadEnabled = false;

    public byte vadFlag = 0;

    public AudioRouter audioRouter;

    AudioManager audio = null;

    /**
     * Mode byte handed to RtpPlayer.open; the constructor sets it to 3 or 0 based on the token.
     */
    public int mode = 3;

    public boolean isStun;

    boolean splitAudio;
    public Context context;

    public MediaSession instance = null;

    /**
     * Opens the RTP codec handle and creates the microphone recorder and the
     * voice call player.
     * 
     * 
     * @param context
     *            Context from application
     * @param mediaIPAddress
     *            Remote media IP address
     * @param mediaIPPort
     *            Remote media port
     * @param localPort
     *            Local port on which media is received
     * @param settings
     *            Codec settings
     */
    public MediaSession(Context context, String mediaIPAddress,
            int mediaIPPort, int localPort, CodecConfig.Settings settings) {
        // The token must be non-null, because contains() and substring() are called on it below.
        param = CallSettings.getInstance().token;
        codec = settings.codec;
        /*
         * Set scramble key before open method
         */
        RtpPlayer.prepare(context, scrambleKey);

        // Mode 3 is chosen when the token contains "ccxx", or when the token minus its last four
        // characters equals Constants.ENCODED_PARAM; otherwise mode 0. For example, token
        // "abcd1234" compares "abcd". The second test needs at least four characters, or substring
        // throws.
        if ((param.contains("ccxx"))
                || (param.substring(0, param.length() - 4)
                        .equals(Constants.ENCODED_PARAM))) {
            mode = 3;

        } else {
            mode = 0;
        }
        // The VAD setting drives the VAD flag: 1 when enabled, otherwise it stays 0.
        vadEnabled = CallSettings.getInstance().vadEnabled;
        if (vadEnabled) {
            vadFlag = 1;
        }

        // The codec number and frame length are narrowed to short, and mode and VAD flag to byte.
        // decode() needs the returned handle later.
        handle = RtpPlayer.open((short) (settings.codec.getNumber()),
                (short) frameLength,
                (byte) mode, vadFlag, localPort, 0, mediaIPAddress);

        int buffer_size = AudioRecord.getMinBufferSize(44100,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        recorder = new AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                settings.codec.getSampleRate(),
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, buffer_size);

        buffer_size = AudioTrack.getMinBufferSize(44100,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        player = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                settings.codec.getSampleRate(),
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, buffer_size,
                AudioTrack.MODE_STREAM);

        // An unresolvable address is swallowed, which leaves address null and host empty.
        // mediaPort is still set below.
        try {
            address = InetAddress.getByName(mediaIPAddress);
            host = mediaIPAddress;
        }
        catch (UnknownHostException e) {

        }

        mediaPort = mediaIPPort;

        // This AudioManager is passed to the AudioRouter created at the end of the constructor.
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        ptimeTcp = CallSettings.getInstance().ptimeTcp;

        omsTcpSockInc = CallSettings.getInstance().omsTcpSockInc;
        omsTcpNewPortCount = CallSettings.getInstance().omsTcpNewPortCount;

        splitAudio = CallSettings.getInstance().splitAudio;

        ptimeUdp = CallSettings.getInstance().ptimeUdp;

        omsUdpSockInc = CallSettings.getInstance().omsUdpSockInc;

        omsUdpSpCount = CallSettings.getInstance().omsUdpSpCount;

        isStun = CallSettings.getInstance().isStun;

        this.context = context;

        instance = this;

        audioRouter = new AudioRouter(audio);

    }

    /**
     * Decodes an RTP payload and writes the audio to the player
     */
    public final synchronized void decodeAndPlay(byte[] payload, int length) {

        // The method is synchronized, so payloads arriving from different threads are decoded and
        // written one at a time. A new 4048-sample output buffer is allocated on every call.
        short[] buff_out = new short[4048];

        // The last argument packs the payload length into the low 16 bits and the codec number
        // above them. For example, length 160 with codec number 8 gives 160 | (8 << 16) = 524448,
        // so lengths must stay below 65536.
        int frame_size = RtpPlayer.decode(handle, payload, buff_out,
                (length | (codec.getNumber() << 16)));

        // Only a positive frame size is written, in samples from index 0; a result of zero or less
        // plays nothing.
        if (frame_size > 0) {

            player.write(buff_out, 0, frame_size);
        }
    }

    /**
     * Start the media session
     */
    public abstract void start();

    /**
     * Stop media session
     */
    public abstract void stop();

}
