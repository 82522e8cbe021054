/*
 * Switches device audio into a voice-call mode and back, and reports which network type is active.
 * enterCallMode() saves the current mode in a static field, and restoreAudio() later puts that
 * mode back, so the two must be called in that order. If restoreAudio() runs first, it restores
 * mode 0 (MODE_NORMAL). Restoring also turns off the speakerphone and stops Bluetooth SCO through
 * both AudioManager and BluetoothScoHelper.
 */
package com.prirara.zeo.media;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.prirara.zeo.logging.Tag;
import com.prirara.zeo.logging.TagFactory;
import com.prirara.zeo.media.call.CallManager;
import com.prirara.zeo.utils.Constants;

public final class AudioRouter {

    /**
     * Static, so it is shared by all instances, and the latest enterCallMode() call on any
     * instance decides what is restored.
     */
    static int previousMode;

    public AudioManager audioManager = null;

    Tag tag = TagFactory.create(CallManager.class);

    public boolean speakerOn = false;

    public boolean scoStarted = false;

    /**
     * Wi-Fi is checked before mobile, so a device with both active reports Wi-Fi. Returns
     * "noNetwork" when neither is connected or connecting.
     */
    public static String getNetworkType(Context context) {

        String networkType;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo_WIFI = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        NetworkInfo networkInfo_MOB = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (networkInfo_WIFI != null && networkInfo_WIFI.isConnectedOrConnecting()) {
            networkType = Constants.NETWORK_WIFI;
        } else if (networkInfo_MOB != null && networkInfo_MOB.isConnectedOrConnecting()) {
            networkType = Constants.NETWORK_MOBILE;
        } else {
            networkType = "noNetwork";
        }

        return networkType;
    }

    /**
     * @return true if the device is a sony
     */
    private static boolean isSonyDevice() {
        boolean isSonyDevice = false;
        try {
            String manufacturer = Build.MANUFACTURER;
            // Lower-casing first makes the match case-insensitive, so "Sony" and "SONY" both
            // match. Any exception leaves the result false.
            if (manufacturer.toLowerCase().indexOf("sony") != -1) {
                isSonyDevice = true;
            }
        } catch (Exception e) {

        }
        return isSonyDevice;
    }

    public AudioRouter(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    public final void restoreAudio() {
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(previousMode);
        // SCO is stopped directly when A2DP or SCO routing is on. Exceptions are ignored so the
        // rest of the restore still runs.
        if (audioManager.isBluetoothA2dpOn()
                || audioManager.isBluetoothScoOn()) {
            try {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            } catch (Exception ignored) {

            }
        }
        try {
            // The helper is asked to stop SCO only when this router has scoStarted set. If
            // BluetoothScoHelper.init has not run, its static fields are null, and the resulting
            // exception is swallowed here.
            if (BluetoothScoHelper.isHeadsetConnected()
                    && BluetoothScoHelper.isScoAvailable() && scoStarted) {
                BluetoothScoHelper.setScoEnabled(false);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Saves the current mode and speakerphone state, then switches to call
     * mode (in-call mode on Sony devices, communication mode otherwise)
     */
    public final void enterCallMode() {
        previousMode = audioManager.getMode();
        speakerOn = audioManager.isSpeakerphoneOn();
        if (isSonyDevice()) {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        } else {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }

    }

}
