package com.prirara.zeo.media.codec;

public final class CodecConfig {

    /**
     * The codec a call's media session uses.
     */
    public static final class Settings {

        public final Codec codec;

        public Settings(Codec codec) {
            this.codec = codec;
        }
    }
}
