package com.prirara.zeo.audio.config;

public final class AudioConfig {

    /** While true, the call's microphone audio is sent. */
    public static volatile boolean audioFlag = true;
}
