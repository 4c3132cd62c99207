/*
 * Drives ScoAudioReceiver through Robolectric's AudioManager shadow with hand-built audio devices,
 * counting how often its result callback runs. The first test offers a Bluetooth SCO input plus
 * SCO and BLE headset communication devices and checks that startSco picks the BLE headset and
 * calls back before returning, then that stopSco clears the communication device and unregisters
 * both the SCO state receiver and the device callbacks. The second shows that with only a built-in
 * microphone startSco calls back without changing routing. It then feeds SCO state broadcasts
 * straight into onReceive to check which states finish a start.
 */
package app.audio2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScoAudioReceiverTest {
    private Context context;
    private AudioManager audioManager;
    private ShadowAudioManager audio;
    private ScoAudioReceiver receiver;
    private int calls;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        audioManager = context.getSystemService(AudioManager.class);
        audio = shadowOf(audioManager);
        // Each receiver gets a Handler on the main looper, the thread Robolectric runs the tests
        // on.
        receiver = new ScoAudioReceiver(context, new Handler(Looper.getMainLooper()));
    }

    /** An input device: its port has the source role. */
    private static AudioDeviceInfo device(int type) {
        // AudioDeviceInfoBuilder sets only the type; the port's role is set by reflection to
        // ROLE_SOURCE so the device reads as an input, not an output.
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        ReflectionHelpers.setField(ReflectionHelpers.getField(device, "mPort"), "mRole", AudioPort.ROLE_SOURCE);
        return device;
    }

    /**
     * Hands a SCO state broadcast straight to whatever receiver the field holds, without a
     * previous-state extra.
     */
    private void scoState(int state) {
        receiver.onReceive(context, new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
    }

    @Test
    public void bluetoothInputChoosesBleHeadsetThenCallsBack() {
        AudioDeviceInfo sco = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        AudioDeviceInfo ble = device(AudioDeviceInfo.TYPE_BLE_HEADSET);
        // Only the SCO device is an input, but both are offered for communication;
        // BluetoothInput.matches accepts both types.
        audio.setInputDevices(Collections.singletonList(sco));
        audio.setIsBluetoothScoAvailableOffCall(true);
        audio.setAvailableCommunicationDevices(Arrays.asList(sco, ble));

        // Trace: a matching input with SCO available off call leads startSco to set a
        // communication device, the BLE headset rather than SCO, and the callback has already run
        // when startSco returns, so calls is 1.
        receiver.startSco(() -> calls++);
        assertEquals(1, calls);
        assertEquals(AudioDeviceInfo.TYPE_BLE_HEADSET, audioManager.getCommunicationDevice().getType());

        // A second start while one is active calls back once more.
        receiver.startSco(() -> calls++);
        assertEquals(2, calls);
        // stopSco clears the communication device, unregisters the SCO state receiver and empties
        // the shadow's private set of device callbacks, which is read by reflection.
        receiver.stopSco();
        assertNull(audioManager.getCommunicationDevice());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication())
                .hasReceiverForIntent(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)));
        assertTrue(ReflectionHelpers.<Set<?>>getField(audio, "audioDeviceCallbacks").isEmpty());
    }

    @Test
    public void noBluetoothCallsBackAtOnceAndBroadcastsCallOnce() {
        // With only a built-in microphone as input nothing matches BluetoothInput, so startSco
        // calls back at once, sets no communication device and leaves SCO off.
        audio.setInputDevices(Collections.singletonList(device(AudioDeviceInfo.TYPE_BUILTIN_MIC)));
        audio.setIsBluetoothScoAvailableOffCall(true);
        audio.setAvailableCommunicationDevices(Collections.singletonList(device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)));
        receiver.startSco(() -> calls++);
        assertEquals(1, calls);
        assertNull(audioManager.getCommunicationDevice());
        assertFalse(audioManager.isBluetoothScoOn());

        // A fresh receiver with a callback but no start is waiting for a SCO result; assigning it
        // to the field makes scoState deliver to it.
        ScoAudioReceiver waiting = new ScoAudioReceiver(context, new Handler(Looper.getMainLooper()));
        waiting.setCallback(() -> calls++);
        receiver = waiting;
        // CONNECTING and a DISCONNECTED without a previous state both leave the callback uncalled.
        scoState(AudioManager.SCO_AUDIO_STATE_CONNECTING);
        scoState(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        assertEquals(1, calls);
        // CONNECTED calls back; the ERROR that follows does not call again, so the count stays at
        // 2.
        scoState(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        scoState(AudioManager.SCO_AUDIO_STATE_ERROR);
        assertEquals(2, calls);

        // A failed attempt before API 31: CONNECTING, then DISCONNECTED.
        receiver = new ScoAudioReceiver(context, new Handler(Looper.getMainLooper()));
        receiver.setCallback(() -> calls++);
        // Unlike the earlier DISCONNECTED, this one carries CONNECTING as its previous state, and
        // it calls back.
        receiver.onReceive(context, new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTING));
        assertEquals(3, calls);
    }
}
