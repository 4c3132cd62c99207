/*
 * Builds and resumes a fresh MainActivity for each test and checks what it sends to Dart through
 * the messenger's list of sent calls, each an array of channel, method and argument. Shares arrive
 * as new intents or as the launch intent, with PNG images served by the content resolver. A shared
 * image is held until Dart calls ledgerReady and comes back in that answer as a downscaled JPEG,
 * while later shares and intake errors are pushed at once. The last test destroys the activity
 * while a location request is waiting and checks that nothing is answered or sent afterwards.
 */
package com.pelvenex.crew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import channel.Messenger.Answer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

/** Memory trim, shared image intake and teardown. */
@RunWith(RobolectricTestRunner.class)
public class ActivityEventsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private Object[] lastSent() {
        // Returns the most recent call the activity sent; with none sent the index is -1 and the
        // list access throws.
        return activity.messenger.sent.get(activity.messenger.sent.size() - 1);
    }

    private void share(String type, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType(type);
        // A null uri leaves EXTRA_STREAM out, which is how the tests make a share without an
        // image.
        if (uri != null) intent.putExtra(Intent.EXTRA_STREAM, uri);
        controller.newIntent(intent);
    }

    private Uri png(int width, int height) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The width goes into the uri so images of different sizes get different uris; the PNG
        // bytes are registered as that uri's stream.
        Uri uri = Uri.parse("content://photos/" + width);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        return uri;
    }

    @Test
    public void trimLevelsReachTheMemoryChannel() {
        // Level 15 is forwarded as a trim call carrying the same level.
        activity.onTrimMemory(15);
        assertArrayEquals(new Object[]{"citro/memory", "trim", 15}, lastSent());
        // Level 5 sends nothing: the sent count stays at one.
        activity.onTrimMemory(5);
        assertEquals(1, activity.messenger.sent.size());
        // onLowMemory is forwarded as level 80.
        activity.onLowMemory();
        assertArrayEquals(new Object[]{"citro/memory", "trim", 80}, lastSent());
    }

    @Test
    public void sharedImageIsHeldUntilReadyThenSent() {
        share("image/png", png(4000, 3000));
        // Nothing is pushed while Dart has not called ledgerReady.
        assertEquals(0, activity.messenger.sent.size());

        // The ledgerReady answer carries the held share as a map with origin androidShare and the
        // image bytes.
        Map<?, ?> held = (Map<?, ?>) activity.messenger.call("citro/ledger", "ledgerReady", null).value;
        assertEquals("androidShare", held.get("origin"));
        byte[] jpeg = (byte[]) held.get("bytes");
        // The first two bytes must be the JPEG start-of-image marker, so the PNG was re-encoded.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // 4000 by 3000 comes out 1000 by 750, each side divided by four.
        assertEquals(1000, decoded.getWidth());
        assertEquals(750, decoded.getHeight());
        // The held result is cleared once it has been handed over.
        assertNull(activity.pendingIntakeResult);

        // Once Dart is ready, a new share is pushed at once as a ledgerImage call.
        share("image/png", png(20, 10));
        assertEquals("ledgerImage", lastSent()[1]);
    }

    @Test
    public void shareThatStartsTheAppIsHeldUntilReady() {
        Intent launch = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, png(3600, 2000));
        // A share in the launch intent is held the same way; 3600 by 2000 comes out 1800 by 1000,
        // each side halved.
        MainActivity started = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Map<?, ?> held = (Map<?, ?>) started.messenger.call("citro/ledger", "ledgerReady", null).value;
        assertEquals("androidShare", held.get("origin"));
        Bitmap decoded = BitmapFactory.decodeByteArray((byte[]) held.get("bytes"), 0, ((byte[]) held.get("bytes")).length);
        assertEquals(1800, decoded.getWidth());
        assertEquals(1000, decoded.getHeight());

        // A launch share without a stream is held as an error map and answered on ledgerReady.
        started = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND).setType("image/png")).setup().get();
        assertEquals(Map.of("error", "没有读取到分享的图片，请重新分享或从相册选择"),
                started.messenger.call("citro/ledger", "ledgerReady", null).value);
    }

    @Test
    public void intakeErrorsAndOtherTypes() {
        // Before ready, a share with no image is held as the error map and given back by
        // ledgerReady.
        share("image/png", null);
        assertEquals(Map.of("error", "没有读取到分享的图片，请重新分享或从相册选择"),
                activity.messenger.call("citro/ledger", "ledgerReady", null).value);
        // After ready, the same failure is pushed at once as ledgerIntakeError with the message as
        // its argument.
        share("image/png", null);
        assertArrayEquals(new Object[]{"citro/ledger", "ledgerIntakeError",
                "没有读取到分享的图片，请重新分享或从相册选择"}, lastSent());
        // A text/plain share is not taken in even with an image stream: the sent count stays at
        // one.
        share("text/plain", png(20, 10));
        assertEquals(1, activity.messenger.sent.size());
    }

    @Test
    public void teardownDropsEverything() {
        ShadowLocationManager locations = shadowOf(activity.getSystemService(LocationManager.class));
        locations.setLocationEnabled(true);
        locations.setProviderEnabled("network", true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A ten-minute-old fix makes getLocation wait for an update, so a request is still pending
        // when the activity is destroyed.
        locations.setLastKnownLocation("network", LocationChannelTest.fix(30.0, 120.0, 10 * 60_000));
        Answer location = activity.messenger.call("citro/location", "getLocation", null);
        activity.messenger.call("citro/ledger", "ledgerReady", null);

        controller.pause().stop().destroy();
        // Idling 10 seconds runs past the 8 s location timeout, and the trim call comes after
        // destruction, so both would show up if anything survived teardown.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        activity.onTrimMemory(80);
        // No location answer, ledgerReady reset to false and nothing sent.
        assertEquals(0, location.count);
        assertFalse(activity.ledgerReady);
        assertEquals(0, activity.messenger.sent.size());
    }
}
