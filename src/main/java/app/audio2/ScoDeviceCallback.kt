package app.audio2

import android.media.AudioDeviceCallback

/** The device callback [ScoAudioReceiver] registers while a SCO start is under way. */
class ScoDeviceCallback(val receiver: ScoAudioReceiver) : AudioDeviceCallback()
