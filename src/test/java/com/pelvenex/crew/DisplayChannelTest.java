/*
 * Checks how the display channel picks a refresh rate by giving the activity's display a set of
 * modes through ShadowDisplayManager and reading the window attributes the channel writes. The
 * qualifiers give a 1080 by 2400 dp screen at mdpi, which is 1080 by 2400 pixels, matching the
 * first mode that modes() builds. setHighRefresh sets preferredDisplayModeId and
 * preferredRefreshRate, maxRefreshRate reports a rate, and resuming the activity reapplies the
 * preference or, in power save, clears it.
 */
package com.pelvenex.crew;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;
import android.view.Display;
import android.view.WindowManager;

import channel.Messenger.Answer;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h2400dp-mdpi")
public class DisplayChannelTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private int currentId;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The id of the display's starting mode; the added modes take the ids after it.
        currentId = activity.getDisplay().getMode().getModeId();
    }

    /** Current mode 1080x2400 at 60 Hz, then the given modes with ids after it. */
    private void modes(float... rates) {
        Display.Mode[] modes = new Display.Mode[rates.length + 1];
        modes[0] = mode(currentId, 1080, 2400, 60f);
        for (int i = 0; i < rates.length; i++) {
            // Only 144 Hz gets a larger size, 1440 by 3200, so the same-size rule can be checked.
            boolean larger = rates[i] == 144f;
            modes[i + 1] = mode(currentId + i + 1, larger ? 1440 : 1080, larger ? 3200 : 2400, rates[i]);
        }
        ShadowDisplayManager.setSupportedModes(activity.getDisplay().getDisplayId(), modes);
    }

    private static Display.Mode mode(int id, int width, int height, float rate) {
        return ShadowDisplayManager.ModeBuilder.modeBuilder(id).setWidth(width).setHeight(height)
                .setRefreshRate(rate).build();
    }

    private Answer call(String method, Map<String, Object> arguments) {
        return activity.messenger.call("citro/display", method, arguments);
    }

    private WindowManager.LayoutParams attributes() {
        return activity.getWindow().getAttributes();
    }

    @Test
    public void highRefreshPicksTheFastestModeOfTheSameSize() {
        modes(90f, 120f, 144f);
        assertEquals(Boolean.TRUE, call("setHighRefresh", Collections.singletonMap("on", true)).value);
        // Trace: 90, 120 and 144 Hz get ids currentId+1 to +3; 144 Hz is a different size, so the
        // pick is currentId+2 at 120 Hz.
        assertEquals(currentId + 2, attributes().preferredDisplayModeId);
        assertEquals(120f, attributes().preferredRefreshRate, 0f);
        // maxRefreshRate still reports 144 although that mode is not picked.
        assertEquals(144f, call("maxRefreshRate", null).value);
    }

    @Test
    public void capOffPowerSaveAndResume() {
        modes(90f, 120f, 240f);
        // A 240 Hz mode exists but 165 is reported, while the other test got 144 back unchanged.
        assertEquals(165f, call("maxRefreshRate", null).value);

        call("setHighRefresh", Collections.singletonMap("on", true));
        // Turning it off sets both the mode id and the rate back to 0.
        call("setHighRefresh", Collections.singletonMap("on", false));
        assertEquals(0, attributes().preferredDisplayModeId);
        assertEquals(0f, attributes().preferredRefreshRate, 0f);

        call("setHighRefresh", Collections.singletonMap("on", true));
        // The mode id is cleared by hand, then pausing and resuming reapplies currentId+3, the 240
        // Hz mode of the same size, although maxRefreshRate reported 165.
        WindowManager.LayoutParams reset = attributes();
        reset.preferredDisplayModeId = 0;
        activity.getWindow().setAttributes(reset);
        controller.pause().resume();
        assertEquals(currentId + 3, attributes().preferredDisplayModeId);

        // In power save, resuming clears both the mode id and the rate.
        shadowOf(activity.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        controller.pause().resume();
        assertEquals(0, attributes().preferredDisplayModeId);
        assertEquals(0f, attributes().preferredRefreshRate, 0f);
    }
}
