package com.prirara.zeo.ui.generic;

import android.media.AudioManager;

import com.prirara.zeo.service.ISipService;

/**
 * State shared by the screens of the process.
 */
public final class AppState {

    public static ISipService sipService;

    public static AudioManager audioManager;

    /** Base URL of the operator's account server, ending with a slash. */
    public static String baseUrl;

    public static String opCode;

    public static String numberToDial = "";

    public static boolean signalError = false;

    public static String signalMessage = "";
}
