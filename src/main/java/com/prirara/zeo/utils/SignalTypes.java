package com.prirara.zeo.utils;

/**
 * Signal_type extras of SipService's broadcasts.
 */
public final class SignalTypes {

    /** Call status, sent on the in-call receiver. */
    public static final int SES_SIGNALTYPE = 1;

    /** Registration status, sent on the home receiver. */
    public static final int USERINFO_SIGNALTYPE = 2;

    /** The operator's settings fetch, sent on the start receiver. */
    public static final int UDP_SIGNALTYPE = 3;

    /** Signature permission of this app: the broadcasts are sent and received with it only. */
    public static final String SIGNAL_PERMISSION = "com.rubymax.app.dial.permission.SIGNAL";
}
