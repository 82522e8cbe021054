/*
 * Static helper around the default Bluetooth adapter and the AudioManager, used to detect a paired
 * audio device and to start or stop SCO audio. init() must run before the other methods, because
 * they read the static fields it sets. It fills those fields only once, so later calls with
 * another context change nothing.
 */
package com.prirara.zeo.media;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioManager;

import com.prirara.zeo.logging.Tag;
import com.prirara.zeo.logging.TagFactory;

import java.util.Set;

public class BluetoothScoHelper {

    static BluetoothAdapter adapter = null;
    static AudioManager audioManager = null;

    static Tag tag = TagFactory.create(BluetoothScoHelper.class);

    public static void init(Context context) {

        if (adapter == null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
            audioManager = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
        }

    }

    public static void setScoEnabled(boolean setEnabled) {
        if (setEnabled) {
            audioManager.startBluetoothSco();
        }
        else {
            audioManager.stopBluetoothSco();
        }

    }

    /**
     * Returns false when the adapter is off. Otherwise it checks bonded devices rather than live
     * connections. A device counts if its class offers the RENDER service or is hands-free, car
     * audio or a wearable headset. The loop stops at the first match.
     */
    public static boolean isHeadsetConnected() {

        boolean result = false;

        if (adapter.isEnabled()) {

            Set<BluetoothDevice> devices = adapter.getBondedDevices();
            for (BluetoothDevice device : devices) {
                BluetoothClass btClass = device.getBluetoothClass();
                if (btClass != null) {
                    if (btClass.hasService(BluetoothClass.Service.RENDER)) {
                        result = true;
                        break;
                    }
                    else if (btClass.getDeviceClass()
                            == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE
                            || btClass.getDeviceClass()
                                    == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO
                            || btClass.getDeviceClass()
                                    == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns whether Bluetooth SCO audio is available off-call
     * 
     * @return true if SCO can be used off-call
     */
    public static boolean isScoAvailable() {
        return audioManager.isBluetoothScoAvailableOffCall();
    }

}
