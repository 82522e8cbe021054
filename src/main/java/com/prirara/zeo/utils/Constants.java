package com.prirara.zeo.utils;

public final class Constants {

    public static final String PREF_LOGGED_IN = "PREF_LOGGED_IN";
    public static final String PREF_MAIN_OPENED = "PREF_MAIN_OPENED";
    public static final String PREF_ENCRYPTED_PASSWORD = "PREF_ENCRYPTED_PASSWORD";

    public static final String NETWORK_WIFI = "wifi";
    public static final String NETWORK_MOBILE = "mobile";

    /** A call token that is this value followed by four characters selects media mode 3. */
    public static final String ENCODED_PARAM = "oms";

    public static String registrationMode;

    /** The last balance the account server gave. */
    public static String balance;
}
