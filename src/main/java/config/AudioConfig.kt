package config

/** How the audio session asks for focus and sets up the device. */
class AudioConfig(
    val focusMode: AudioFocusMode,
    val muteVolume: Boolean,
    val audioMode: Int,
    val speakerOn: Boolean,
)
