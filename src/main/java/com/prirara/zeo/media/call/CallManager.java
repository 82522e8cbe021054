/*
 * Carries a call's two-way audio over one UDP socket bound to the local RTP port. start() switches
 * to call audio mode, binds the socket, starts the recorder and player, then runs send() and
 * receive() on their own threads. send() wraps each recorded 160-sample frame in a 12-byte RTP
 * header plus encoded payload, and receive() strips that header and hands the rest to
 * decodeAndPlay. Both threads loop while running is true; stop() clears it, then closes the socket
 * so blocked calls fail and the threads exit.
 */
package com.prirara.zeo.media.call;

import android.content.Context;

import com.prirara.zeo.audio.config.AudioConfig;
import com.prirara.zeo.media.BluetoothScoHelper;
import com.prirara.zeo.media.MediaSession;
import com.prirara.zeo.media.codec.CodecConfig;
import com.zayan.sip.media.RtpPlayer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * The call's media: microphone audio encoded and sent as RTP to the far end's address while
 * AudioConfig.audioFlag is true, and RTP from the local port decoded and played.
 */
public class CallManager extends MediaSession {

    /** Samples in one 20 ms frame at 8000 Hz. */
    static final int FRAME = 160;

    /**
     * Port the socket binds in start(); SipCall offers this same port in its SDP.
     */
    final int localPort;
    /**
     * RTP payload type written into byte 1 of every sent header: 0 for PCMU, 8 for PCMA.
     */
    final int payloadType;
    DatagramSocket socket;
    volatile boolean running = false;

    public CallManager(Context context, String mediaIPAddress, int mediaIPPort, int localPort,
            CodecConfig.Settings settings) {
        super(context, mediaIPAddress, mediaIPPort, localPort, settings);
        this.localPort = localPort;
        this.payloadType = settings.codec.getNumber();
    }

    @Override
    public synchronized void start() {
        BluetoothScoHelper.init(context);
        audioRouter.enterCallMode();
        try {
            socket = new DatagramSocket(localPort);
        } catch (java.net.SocketException e) {
            // If the port cannot be bound, the call has no media: running stays false and neither
            // thread starts.
            return;
        }
        running = true;
        recorder.startRecording();
        player.play();
        new Thread(new Runnable() {
            @Override
            public void run() {
                send();
            }
        }, "rtp-send").start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                receive();
            }
        }, "rtp-receive").start();
    }

    void send() {
        short[] pcm = new short[FRAME];
        byte[] packet = new byte[12 + bufferSize];
        int sequence = 0;
        // Absolute deadline, so lateness is not carried forward: from t=1000, a frame read at 1030
        // sleeps 0 for its 1020 deadline, and the next frame still targets 1040.
        long next = System.currentTimeMillis();
        while (running) {
            int samples = recorder.read(pcm, 0, FRAME);
            // One frame each 20 ms, also when the recorder answers at once.
            next += 20;
            try {
                Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
                // Muted frames (audioFlag false) are still read and paced but not sent, and they
                // advance neither sequence nor timestamp.
                if (samples > 0 && AudioConfig.audioFlag && address != null) {
                    int length = RtpPlayer.encode(handle, pcm, samples, packet, 12);
                    packet[0] = (byte) 0x80;
                    packet[1] = (byte) payloadType;
                    packet[2] = (byte) (sequence >> 8);
                    packet[3] = (byte) sequence;
                    // The timestamp counts 160 samples per sent frame, so the fourth packet
                    // (sequence 3) carries 480.
                    int timestamp = sequence * FRAME;
                    for (int i = 0; i < 4; i++) {
                        packet[4 + i] = (byte) (timestamp >> (24 - 8 * i));
                        packet[8 + i] = (byte) (handle >> (24 - 8 * i));
                    }
                    sequence++;
                    socket.send(new DatagramPacket(packet, 12 + length, address, mediaPort));
                }
            } catch (Exception e) {
                // The socket is closed by stop().
            }
        }
    }

    void receive() {
        byte[] packet = new byte[12 + bufferSize];
        while (running) {
            try {
                DatagramPacket datagram = new DatagramPacket(packet, packet.length);
                socket.receive(datagram);
                // Datagrams holding only a header or less are dropped; the payload is copied out
                // because packet is reused by the next receive.
                if (datagram.getLength() > 12) {
                    byte[] payload = new byte[datagram.getLength() - 12];
                    System.arraycopy(packet, 12, payload, 0, payload.length);
                    decodeAndPlay(payload, payload.length);
                }
            } catch (Exception e) {
                // The socket is closed by stop().
            }
        }
    }

    @Override
    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        socket.close();
        recorder.stop();
        player.stop();
        audioRouter.restoreAudio();
    }
}
