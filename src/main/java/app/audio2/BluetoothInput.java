package app.audio2;

import android.media.AudioDeviceInfo;

public final class BluetoothInput {
    /**
     * True for the Bluetooth input types a SCO start can route to.
     */
    public static boolean matches(int type) {
        return type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || type == AudioDeviceInfo.TYPE_BLE_HEADSET;
    }
}
