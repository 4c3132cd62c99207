/*
 * Tries to route audio input to a Bluetooth headset and reports through the callback once the
 * attempt has settled. startSco registers this receiver for SCO state broadcasts and a device
 * callback, both on the given handler. It gathers the input devices and then either reports at
 * once or starts SCO and leaves the report to onReceive. stopSco releases both registrations and
 * undoes the routing. Because delivery happens on the handler's thread, startSco and onReceive
 * share resultDelivered without locking only as long as startSco also runs there.
 */
package app.audio2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Handler

class ScoAudioReceiver(
        val context: Context,
        val handler: Handler)
    : BroadcastReceiver() {
    val intentFilter: IntentFilter
    val audioManager: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    var callback: ScoResultCallback? = null
    /**
     * Added to on every startSco. As a set, it holds each device once across repeated starts.
     */
    val candidateDevices = HashSet<AudioDeviceInfo>()
    var audioDeviceCallback: ScoDeviceCallback? = null
    /**
     * resultDelivered ensures the callback fires at most once for each startSco, whether from
     * startSco or from a later SCO broadcast.
     */
    var resultDelivered = false
    /**
     * Tracks registration so that a second start does not register twice and a stop does not
     * unregister a receiver that is not registered. unregisterReceiver throws in that case.
     */
    var receiverRegistered = false

    init {
        intentFilter = IntentFilter().apply {
            addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
        }
    }

    fun startSco(callback: ScoResultCallback) {
        // Registering with handler makes onReceive run on that handler's thread. A repeated start
        // keeps the registrations that stopSco has not yet released.
        if (!receiverRegistered) context.registerReceiver(this, intentFilter, null, handler)
        receiverRegistered = true

        this.callback = callback
        resultDelivered = false
        // The device callback is created once and reused until stopSco clears it.
        if (audioDeviceCallback == null) {
            audioDeviceCallback = ScoDeviceCallback(this)
            audioManager.registerAudioDeviceCallback(audioDeviceCallback, handler)
        }

        candidateDevices.addAll(
            audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
                .filter {
                    // Keeps real input sources and drops telephony, remote submix and echo
                    // reference devices.
                    it.isSource && it.type != AudioDeviceInfo.TYPE_TELEPHONY &&
                            it.type != AudioDeviceInfo.TYPE_REMOTE_SUBMIX &&
                            it.type != AudioDeviceInfo.TYPE_ECHO_REFERENCE
                })
        // With no Bluetooth input among the candidates, the result is reported at once and SCO is not
        // attempted.
        if (candidateDevices.isEmpty() || candidateDevices.none { BluetoothInput.matches(it.type) }) {
            resultDelivered = true
            callback.onResult()
            return
        }

        // SCO is attempted only when the platform says it can be used outside a call. Otherwise
        // the else branch reports at once.
        if (audioManager.isBluetoothScoAvailableOffCall) {
            if (!audioManager.isBluetoothScoAvailableOffCall) {
                resultDelivered = true
                callback.onResult()
                return
            }
            // From API 31 the communication device API is used: a BLE headset is preferred over a
            // classic SCO device. The result is reported straight away whether or not one was
            // found, so no broadcast is awaited.
            if (SDK_INT >= Build.VERSION_CODES.S) {
                val devices = audioManager.availableCommunicationDevices
                val device = devices.find { it.type == AudioDeviceInfo.TYPE_BLE_HEADSET }
                        ?: devices.find { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
                if (device == null) {
                    resultDelivered = true
                    callback.onResult()
                } else {
                    audioManager.setCommunicationDevice(device)
                    resultDelivered = true
                    callback.onResult()
                }
            } else {
                // Before API 31, starting SCO leaves resultDelivered false, so the later state
                // broadcast delivers the result. If SCO is already on, there is nothing to wait
                // for.
                if (!audioManager.isBluetoothScoOn) {
                    audioManager.startBluetoothSco()
                } else {
                    resultDelivered = true
                    callback.onResult()
                }
            }
        } else {
            resultDelivered = true
            callback.onResult()
        }
    }

    fun stopSco() {
        if (receiverRegistered) context.unregisterReceiver(this)
        receiverRegistered = false
        audioDeviceCallback?.let { audioManager.unregisterAudioDeviceCallback(it) }
        audioDeviceCallback = null
        // Mirrors startSco. From API 31 the communication device is cleared; before that, SCO is
        // stopped only if it is on.
        if (SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.clearCommunicationDevice()
        } else {
            if (audioManager.isBluetoothScoOn) {
                audioManager.stopBluetoothSco()
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra yields Int.MIN_VALUE, which matches no branch, so the broadcast is
        // ignored.
        val state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, Int.MIN_VALUE)
        when (state) {
            AudioManager.SCO_AUDIO_STATE_CONNECTED,
            AudioManager.SCO_AUDIO_STATE_ERROR -> {
                if (!resultDelivered) {
                    resultDelivered = true
                    // The safe call covers a broadcast arriving when no callback has been set.
                    callback?.onResult()
                }
            }
            // Before API 31 a failed attempt goes from CONNECTING to DISCONNECTED, which ends the
            // wait like ERROR. Other disconnected states and the transitional state are ignored.
            AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> {
                val previous = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, Int.MIN_VALUE)
                if (previous == AudioManager.SCO_AUDIO_STATE_CONNECTING && !resultDelivered) {
                    resultDelivered = true
                    callback?.onResult()
                }
            }
            AudioManager.SCO_AUDIO_STATE_CONNECTING -> {
            }
        }
    }
}
