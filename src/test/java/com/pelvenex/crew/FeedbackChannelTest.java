/*
 * Calls the feedback channel through the activity's messenger and checks the last pattern on the
 * default vibrator and the answers to requestAudioPermission. A missing microphone permission is
 * requested with code 4302, and the call's answer waits until the permission result comes back.
 */
package com.pelvenex.crew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Vibrator;
import android.os.VibratorManager;

import channel.Messenger.Answer;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

/** Vibration and the microphone permission. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackChannelTest {
    private static final String[] AUDIO = {Manifest.permission.RECORD_AUDIO};
    private MainActivity activity;
    private ShadowVibrator vibrator;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The default vibrator from VibratorManager is the one whose shadow records each pattern.
        Vibrator device = activity.getSystemService(VibratorManager.class).getDefaultVibrator();
        vibrator = shadowOf(device);
    }

    private Answer call(String method, String kind) {
        return activity.messenger.call("citro/feedback", method, Collections.singletonMap("kind", kind));
    }

    @Test
    public void vibratePlaysTheKindsPattern() {
        assertEquals(Boolean.TRUE, call("vibrate", "done").value);
        // Patterns begin with a 0 ms delay: done is three pulses of 260, 260 and 420 ms with 140
        // ms gaps, tick is one 25 ms pulse, and a null kind falls back to one 55 ms pulse.
        assertArrayEquals(new long[]{0, 260, 140, 260, 140, 420}, vibrator.getPattern());
        call("vibrate", "tick");
        assertArrayEquals(new long[]{0, 25}, vibrator.getPattern());
        call("vibrate", null);
        assertArrayEquals(new long[]{0, 55}, vibrator.getPattern());

        vibrator.setHasVibrator(false);
        // Without a vibrator the call answers false.
        assertEquals(Boolean.FALSE, call("vibrate", "done").value);
    }

    @Test
    public void audioPermissionIsAskedWhenMissing() {
        shadowOf(activity.getApplication()).grantPermissions(AUDIO);
        // With the permission already granted the answer is true at once.
        assertEquals(Boolean.TRUE, call("requestAudioPermission", null).value);

        shadowOf(activity.getApplication()).denyPermissions(AUDIO);
        // With it denied the answer stays pending until the result is delivered.
        Answer granted = call("requestAudioPermission", null);
        assertEquals(4302, shadowOf(activity).getLastRequestedPermission().requestCode);
        LocationChannelTest.answerPermission(activity, 4302, AUDIO[0], true);
        // Delivering the result a second time does not answer again: the count stays at 1.
        activity.onRequestPermissionsResult(4302, AUDIO, new int[]{0});
        assertEquals(Boolean.TRUE, granted.value);
        assertEquals(1, granted.count);

        shadowOf(activity.getApplication()).denyPermissions(AUDIO);
        Answer refused = call("requestAudioPermission", null);
        assertEquals(0, refused.count);
        LocationChannelTest.answerPermission(activity, 4302, AUDIO[0], false);
        // A refused request answers false once the result arrives.
        assertEquals(Boolean.FALSE, refused.value);
    }
}
