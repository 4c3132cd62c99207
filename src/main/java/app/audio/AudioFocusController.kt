/*
 * Requests audio focus, applies the configured stream mute, audio mode and speaker settings, and
 * turns focus changes into the caller's duck and interrupt callbacks. requestFocus builds one
 * listener per focus session and registers it through an AudioFocusRequest on API 26 and later, or
 * through the older stream-based call below that. abandonFocus drops whichever registration exists
 * and clears the listener, so a later requestFocus registers again. focusState records which kind
 * of loss happened, so the next gain calls the matching callback and then resets to NONE.
 */
package app.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import config.AudioConfig
import config.AudioFocusMode
import java.util.HashMap

/**
 * 请求与释放 Android 音频焦点，并按配置调整流音量、音频模式与扬声器。
 *
 * Android 有两种注册方式：
 * - API 26+：AudioFocusRequest；
 * - API < 26：requestAudioFocus(listener, stream, hint)，已弃用。
 *
 * 只有一个 OnAudioFocusChangeListener 为 API 26+ 和旧版本路径共享。
 *
 * 两个调用者回调：
 * - [duckCallback] 在 AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK；
 * - [interruptCallback] 在 AUDIOFOCUS_LOSS_TRANSIENT 和 AUDIOFOCUS_LOSS。
 */
class AudioFocusController(
    context: Context,
    val handler: Handler,
    val duckCallback: FocusCallback,
    val interruptCallback: FocusCallback,
) {
    val audioManager: AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * The null check on this field is what stops requestFocus from registering a second listener
     * while one is held.
     */
    var focusListener: AudioManager.OnAudioFocusChangeListener? = null
    var focusRequest: AudioFocusRequest? = null // API 26+ 仅

    // 取消静音后按流设回的音量；某流无记录时只取消静音。
    val savedVolumes = HashMap<Int, Int>()

    // 当前焦点状态。duckCallback 和 interruptCallback 按此决定恢复时调用哪个。
    enum class FocusState { NONE, DUCKED, INTERRUPTED }
    var focusState: FocusState = FocusState.NONE

    // 失去焦点时置为 false。
    var focusGranted: Boolean = false

    /**
     * 注册 OnAudioFocusChangeListener。API 26+ 创建 AudioFocusRequest；
     * 旧版路径调用 requestAudioFocus(listener, stream, durationHint)。
     */
    fun requestFocus(config: AudioConfig) {
        // Focus is requested only when the mode asks for it and no listener is held; the mute,
        // mode and speaker settings below apply on every call either way.
        if (config.focusMode != AudioFocusMode.NONE && focusListener == null) {
            // 监听器把自身连同变化值交给 onAudioFocusChange。
            val listener = object : AudioManager.OnAudioFocusChangeListener {
                override fun onAudioFocusChange(focusChange: Int) {
                    this@AudioFocusController.onAudioFocusChange(this, focusChange)
                }
            }
            focusListener = listener

            val result: Int
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val attrs = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
                focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attrs)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(listener, handler)
                    .build()
                result = audioManager.requestAudioFocus(focusRequest!!)
            } else {
                result = audioManager.requestAudioFocus(
                    listener,
                    AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN,
                )
            }

            if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                // 请求被拒：释放监听器与请求句柄，下次调用时重新请求。
                android.util.Log.w("AudioFocusController", "Audio focus refused; the next requestFocus() will ask again.")
                // Clearing the listener here lets the next requestFocus pass the null check and
                // ask again.
                abandonFocus()
            }
        }

        if (config.muteVolume) setVolumeMuted(true)
        if (config.audioMode != AudioManager.MODE_NORMAL) audioManager.mode = config.audioMode
        if (config.speakerOn) audioManager.isSpeakerphoneOn = true
    }

    private fun onAudioFocusChange(listener: AudioManager.OnAudioFocusChangeListener, focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                focusState = FocusState.DUCKED
                duckCallback()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                // 临时丢失：保留监听器以便恢复；只有 LOSS 真正退出。
                focusState = FocusState.INTERRUPTED
                focusGranted = false
                interruptCallback()
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                // A permanent loss unregisters and clears the listener first, so the next
                // requestFocus starts a new registration; a transient loss keeps the listener to
                // receive the gain.
                abandonFocus()
                focusState = FocusState.INTERRUPTED
                focusGranted = false
                interruptCallback()
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                // The same callback fires on both edges. For example, LOSS_TRANSIENT_CAN_DUCK
                // followed by GAIN calls duckCallback twice.
                when (focusState) {
                    FocusState.INTERRUPTED -> interruptCallback()
                    FocusState.DUCKED -> duckCallback()
                    FocusState.NONE -> { /* 从未失去焦点，无需操作 */ }
                }
                // Resetting the state makes a second GAIN, with no loss in between, do nothing.
                focusState = FocusState.NONE
            }
        }
    }

    /** 释放持有的 AudioManager 焦点并清除监听器。 */
    fun abandonFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
            focusRequest = null
        } else {
            // On the old path the listener identifies the registration, so it is abandoned before
            // the field is cleared below.
            focusListener?.let { audioManager.abandonAudioFocus(it) }
        }
        focusListener = null
    }

    // 静音时对 [VOLUME_STREAMS] 调整 ADJUST_MUTE；取消静音时调整 ADJUST_UNMUTE，
    // savedVolumes 中有记录的流再设回该音量。
    fun setVolumeMuted(muted: Boolean) {
        // For example, unmuting STREAM_MUSIC with a saved volume of 7 first unmutes it and then
        // sets index 7; a stream without an entry is only unmuted.
        val direction = if (muted) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE
        for (stream in VOLUME_STREAMS) {
            try {
                audioManager.adjustStreamVolume(stream, direction, 0)
                @Suppress("DEPRECATION")
                if (!muted && stream in savedVolumes) audioManager.setStreamVolume(stream, savedVolumes[stream]!!, 0)
            } catch (e: SecurityException) {
                // Each stream is handled on its own, so a SecurityException on one is logged and
                // the remaining streams are still adjusted.
                android.util.Log.w("AudioFocusController", "Cannot change volume of stream $stream: ${e.message}")
            }
        }
    }

    companion object {
        /** 管理的流：闹钟 → DTMF → 媒体 → 通知 → 铃声 → 系统 → 通话。 */
        val VOLUME_STREAMS = arrayOf(
            AudioManager.STREAM_ALARM,
            AudioManager.STREAM_DTMF,
            AudioManager.STREAM_MUSIC,
            AudioManager.STREAM_NOTIFICATION,
            AudioManager.STREAM_RING,
            AudioManager.STREAM_SYSTEM,
            AudioManager.STREAM_VOICE_CALL,
        )
    }
}
