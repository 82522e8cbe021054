/*
 * Stand-in for the native codec library (com.zayan.sip.media.RtpPlayer): G.711 u-law (payload 0)
 * and A-law (payload 8) encoding and decoding, one codec per handle. The scramble key and the media
 * mode are accepted and not applied.
 */
package com.zayan.sip.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class RtpPlayer {

    private static final List<Integer> codecs = new ArrayList<Integer>();

    public static void prepare(Context context, short[] key) {
    }

    /** Opens a codec; returns its handle. */
    public static synchronized int open(short codec, short frameLength, byte mode, byte vad, int localPort, int flags,
            String remoteAddress) {
        codecs.add((int) codec);
        return codecs.size() - 1;
    }

    private static synchronized int codecOf(int handle) {
        return codecs.get(handle);
    }

    /** Encodes count samples into out from the offset; returns the number of bytes. */
    public static int encode(int handle, short[] pcm, int count, byte[] out, int offset) {
        boolean alaw = codecOf(handle) == 8;
        for (int i = 0; i < count; i++) {
            out[offset + i] = alaw ? linearToAlaw(pcm[i]) : linearToUlaw(pcm[i]);
        }
        return count;
    }

    /** Decodes a payload; the low 16 bits of lengthAndCodec are its length, the rest the codec. */
    public static int decode(int handle, byte[] payload, short[] out, int lengthAndCodec) {
        int length = lengthAndCodec & 0xffff;
        boolean alaw = (lengthAndCodec >> 16) == 8;
        for (int i = 0; i < length; i++) {
            out[i] = alaw ? alawToLinear(payload[i]) : ulawToLinear(payload[i]);
        }
        return length;
    }

    static byte linearToUlaw(short sample) {
        int value = sample;
        int sign = value < 0 ? 0x80 : 0;
        value = Math.min(Math.abs(value), 32635) + 0x84;
        int exponent = 7;
        while (exponent > 0 && (value & (0x4000 >> (7 - exponent))) == 0) {
            exponent--;
        }
        int mantissa = (value >> (exponent + 3)) & 0x0f;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }

    static short ulawToLinear(byte code) {
        int value = ~code & 0xff;
        int exponent = (value >> 4) & 0x07;
        int magnitude = ((((value & 0x0f) << 3) + 0x84) << exponent) - 0x84;
        return (short) ((value & 0x80) != 0 ? -magnitude : magnitude);
    }

    static byte linearToAlaw(short sample) {
        int value = sample;
        int sign = value >= 0 ? 0x80 : 0;
        value = Math.min(Math.abs(value), 32767) >> 3;
        int exponent = 0;
        while (value >= 32) {
            value >>= 1;
            exponent++;
        }
        int code = exponent == 0 ? value >> 1 : (exponent << 4) | (value & 0x0f);
        return (byte) ((sign | code) ^ 0x55);
    }

    static short alawToLinear(byte code) {
        int value = (code ^ 0x55) & 0xff;
        int exponent = (value >> 4) & 0x07;
        int magnitude = ((value & 0x0f) << 4) + 8;
        if (exponent > 0) {
            magnitude = (magnitude + 0x100) << (exponent - 1);
        }
        return (short) ((value & 0x80) != 0 ? magnitude : -magnitude);
    }
}
