package com.prirara.zeo.media.codec;

/**
 * Audio codecs with their RTP payload numbers.
 */
public enum Codec {
    PCMU(0, 8000), PCMA(8, 8000);

    private final int number;
    private final int sampleRate;

    Codec(int number, int sampleRate) {
        this.number = number;
        this.sampleRate = sampleRate;
    }

    public int getNumber() {
        return number;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /** The codec of an RTP payload number, or null. */
    public static Codec fromNumber(int number) {
        for (Codec codec : values()) {
            if (codec.number == number) {
                return codec;
            }
        }
        return null;
    }
}
