/*
 * Checks AudioFocusController against Robolectric's AudioManager shadow, counting calls to the two
 * callbacks it is built with. One test shows a held request is reused until abandoned and that
 * abandoning passes back the same AudioFocusRequest. Another feeds focus changes straight into the
 * listener of the last request and checks which callback each change reaches. The third shows a
 * refused request leaves no listener, while the mode, speaker and mute settings of a config still
 * take effect. JUnit makes a new instance for each test, so the counters and the controller start
 * fresh every time.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import config.AudioConfig;
import config.AudioFocusMode;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class AudioFocusControllerTest {
    /**
     * The argument order follows AudioConfig: focus mode GAIN, mute off, MODE_NORMAL, speaker off.
     */
    private final AudioConfig gain = new AudioConfig(AudioFocusMode.GAIN, false, AudioManager.MODE_NORMAL, false);
    private AudioManager audioManager;
    private ShadowAudioManager audio;
    private AudioFocusController controller;
    private int ducks;
    private int interrupts;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        audioManager = context.getSystemService(AudioManager.class);
        audio = shadowOf(audioManager);
        // The callbacks are FocusCallback values, Kotlin functions returning Unit, so the Java
        // lambdas must return Unit.INSTANCE; the first counts ducks and the second interrupts.
        controller = new AudioFocusController(context, new Handler(Looper.getMainLooper()),
                () -> { ducks++; return Unit.INSTANCE; },
                () -> { interrupts++; return Unit.INSTANCE; });
    }

    /**
     * Calls the listener of the most recent request directly, as the system would on a focus
     * change; the shadow keeps that request even after the controller has dropped its listener,
     * which the end of the callback test relies on.
     */
    private void focusChange(int change) {
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(change);
    }

    @Test
    public void requestHoldsFocusUntilAbandoned() {
        controller.requestFocus(gain);
        ShadowAudioManager.AudioFocusRequest first = audio.getLastAudioFocusRequest();
        assertNotNull(first.audioFocusRequest);
        // A second request while focus is held issues no new request: the shadow's last request is
        // still the same object.
        controller.requestFocus(gain);
        assertSame(first, audio.getLastAudioFocusRequest());

        controller.abandonFocus();
        // Abandoning hands the very AudioFocusRequest that was granted back to the AudioManager,
        // and the controller's listener is cleared.
        assertSame(first.audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
        assertNull(controller.getFocusListener());
    }

    @Test
    public void focusChangesCallTheMatchingCallback() {
        controller.requestFocus(gain);
        // Trace: CAN_DUCK ducks (1), GAIN ducks again (2), LOSS_TRANSIENT interrupts (1), LOSS
        // interrupts (2) and drops the listener; a GAIN arriving after that still reaches the old
        // listener and counts as an interrupt (3), not a duck.
        focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(1, ducks);
        focusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(2, ducks);
        focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(1, interrupts);
        focusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(2, interrupts);
        assertNull(controller.getFocusListener());
        focusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(3, interrupts);
        assertEquals(2, ducks);
    }

    @Test
    public void refusedRequestIsDroppedAndSettingsStillApply() {
        // The shadow refuses the next request once; the controller keeps no listener, and the
        // following request builds a new one instead of reusing the refused request.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        controller.requestFocus(gain);
        assertNull(controller.getFocusListener());
        ShadowAudioManager.AudioFocusRequest refused = audio.getLastAudioFocusRequest();
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        controller.requestFocus(gain);
        assertTrue(refused != audio.getLastAudioFocusRequest());

        AudioFocusController settings = new AudioFocusController(RuntimeEnvironment.getApplication(),
                new Handler(Looper.getMainLooper()), () -> Unit.INSTANCE, () -> Unit.INSTANCE);
        // The volume is read before muting so the test can check that unmuting brings back the
        // same music volume.
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Focus mode NONE with mute on, MODE_IN_COMMUNICATION and the speaker on: mode, speaker
        // and mute still take effect.
        settings.requestFocus(new AudioConfig(AudioFocusMode.NONE, true, AudioManager.MODE_IN_COMMUNICATION, true));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertTrue(audioManager.isSpeakerphoneOn());
        assertTrue(audioManager.isStreamMute(AudioManager.STREAM_MUSIC));
        // Unmuting clears the STREAM_MUSIC mute and leaves the volume as it was before muting.
        settings.setVolumeMuted(false);
        assertFalse(audioManager.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(volume, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
