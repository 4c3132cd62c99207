/*
 * Tests that the Android side of the "citro/notifications" channel posts, replaces and cancels
 * countdown notifications as the Dart side asks. Each test starts from a created activity and a
 * shadow notification manager, with notification permission granted. The show helper sends a call
 * through the activity's messenger, and the tests check the answer and the posted notifications.
 * The last check revokes the permission and expects show to post nothing.
 */
package com.pelvenex.crew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.TextView;

import channel.Messenger.Answer;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationChannelTest {
    private MainActivity activity;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // setup() drives the activity through creation, so its messenger already has handlers
        // before any test calls it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        notifications = shadowOf(activity.getSystemService(NotificationManager.class));
        // Without this grant show would answer false, as the second test checks.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private Answer show(int id, String label) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("id", id);
        arguments.put("label", label);
        // The countdown ends 90 s after the current wall-clock time.
        arguments.put("end", System.currentTimeMillis() + 90_000L);
        return activity.messenger.call("citro/notifications", "show", arguments);
    }

    @Test
    public void showPostsAnOngoingCountdown() {
        // The value is read straight after the call, so the handler must answer before call
        // returns.
        assertEquals(Boolean.TRUE, show(7, "Tea").value);

        Notification notification = notifications.getNotification(7);
        assertEquals("citro_reminders", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(Notification.CATEGORY_STOPWATCH, notification.category);
        // With end 90 s ahead, this expects a timeout of about 150 s, which is 60 s past the end;
        // the one-second window absorbs time spent between building the arguments and posting.
        assertTrue(notification.getTimeoutAfter() > 149_000L && notification.getTimeoutAfter() <= 150_000L);
        assertNull(activity.getSystemService(NotificationManager.class)
                .getNotificationChannel("citro_reminders").getSound());

        // apply inflates the RemoteViews so its label and chronometer can be read as real views.
        View view = notification.contentView.apply(activity, new FrameLayout(activity));
        assertEquals("Tea", ((TextView) view.findViewById(R.id.citro_timer_label)).getText().toString());
        assertTrue(((Chronometer) view.findViewById(R.id.citro_timer_chronometer)).isCountDown());
    }

    @Test
    public void replaceCancelAndPermission() {
        show(7, "Tea");
        // Reusing id 7 replaces the notification instead of adding one.
        show(7, "Soup");
        assertEquals(1, notifications.size());
        show(8, "Rice");
        activity.messenger.call("citro/notifications", "cancel", new HashMap<>(Map.of("id", 7)));
        assertNull(notifications.getNotification(7));
        assertNotNull(notifications.getNotification(8));
        activity.messenger.call("citro/notifications", "cancelAll", null);
        assertEquals(0, notifications.size());

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(Boolean.FALSE, show(9, "Egg").value);
        assertEquals(0, notifications.size());
    }
}
