package android.support.v4.media.session;

import android.media.AudioDeviceInfo;

public final class a_2 {
    /**
     * True for the Bluetooth input types a SCO start can route to.
     */
    public static boolean B(int type) {
        return type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || type == AudioDeviceInfo.TYPE_BLE_HEADSET;
    }
}
