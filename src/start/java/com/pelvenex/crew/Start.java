/*
 * The start: an example, not a test; it asserts nothing. It runs MainActivity under Robolectric,
 * with the messenger stand-in playing the Dart side: it sets up the input (a location fix and a
 * Geocoder address, a timer, an APK file in the cache directory, a shared image, granted
 * permissions), calls each channel once and prints every answer and every call that Android sends
 * to Dart. Run it with the command in README.md; the plain test run leaves it out.
 */
package com.pelvenex.crew;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import channel.Messenger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Robolectric runs MainActivity on a simulated Android framework, and the Config puts Places in
 * place of the framework's Geocoder, so every reverse lookup gets the same address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.Places.class)
public class Start {
    /** The Geocoder's answer: one address in Hangzhou. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Geocoder.isPresent() answers true here, so code that checks it before a lookup goes
         * ahead.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * The coordinates and maxResults are ignored: each lookup gets the same one-element list,
         * so the printed location answer can carry a city whatever fix is set below.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.CHINA);
            address.setLocality("Hangzhou");
            return Collections.singletonList(address);
        }
    }

    @Test
    public void start() throws Exception {
        // setup() drives the activity through create, start and resume, so the calls below reach a
        // resumed activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Messenger dart = activity.messenger;
        // Setting log to System.out is what makes the calls and answers below appear on the
        // console.
        dart.log = System.out;

        // Granting these up front keeps the location and microphone calls from stopping at a
        // permission request, which LocationChannelTest and FeedbackChannelTest show happens when
        // the permission is denied.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO);
        // Only the network provider is enabled; LocationChannelTest shows that a disabled provider
        // makes getLocation answer with the code disabled.
        ShadowLocationManager locations = shadowOf(activity.getSystemService(LocationManager.class));
        locations.setLocationEnabled(true);
        locations.setProviderEnabled("network", true);
        Location fix = new Location("network");
        fix.setLatitude(30.25);
        fix.setLongitude(120.16);
        fix.setAccuracy(15f);
        // Dating the fix 60_000 ms back makes it one minute old; LocationChannelTest shows a fix
        // of that age is answered directly, while one ten minutes old waits for a fresh update.
        fix.setTime(System.currentTimeMillis() - 60_000L);
        locations.setLastKnownLocation("network", fix);

        // The city lookup answers later through the main looper, so the loop idles it until the
        // answer's count is non-zero, giving up after 500 rounds of a 10 ms sleep, about five
        // seconds plus idling.
        Messenger.Answer location = dart.call("citro/location", "getLocation", null);
        for (int i = 0; i < 500 && location.count == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // Turns the high refresh preference on, then asks for the fastest rate; DisplayChannelTest
        // traces how a mode is picked and how the reported rate is capped.
        dart.call("citro/display", "setHighRefresh", Collections.singletonMap("on", true));
        dart.call("citro/display", "maxRefreshRate", null);

        // Schedules notification 7 with an end time 90 s from now, then cancels it by the same id,
        // so both answers are printed.
        dart.call("citro/notifications", "show",
                Map.of("id", 7, "label", "Tea", "end", System.currentTimeMillis() + 90_000L));
        dart.call("citro/notifications", "cancel", Collections.singletonMap("id", 7));

        // Allowing install requests lets installApk start the installer; with them refused
        // InstallChannelTest shows the answer permission and the unknown-sources settings opening
        // instead.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        File apk = new File(activity.getCacheDir(), "update.apk");
        // The file must exist and be non-empty, since InstallChannelTest shows a zero-byte file
        // answered as missing.
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        dart.call("citro/install", "installApk", Collections.singletonMap("path", apk.getPath()));
        // Prints the intent installApk started, or null if nothing was started.
        System.out.println("started: " + shadowOf(activity).getNextStartedActivity());

        // ActivityEventsTest shows level 15 forwarded to Dart as a trim call on the memory
        // channel, while level 5 sends nothing.
        activity.onTrimMemory(15);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // For a 4000 by 3000 image ActivityEventsTest expects the held JPEG to come out 1000 by
        // 750.
        Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://photos/1");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // newIntent delivers the share to the running activity; the image is held until
        // ledgerReady, whose answer carries it.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri));
        dart.call("citro/ledger", "ledgerReady", null);

        // done has the longest pattern in FeedbackChannelTest; requestAudioPermission answers true
        // at once because RECORD_AUDIO was granted above.
        dart.call("citro/feedback", "vibrate", Collections.singletonMap("kind", "done"));
        dart.call("citro/feedback", "requestAudioPermission", null);
    }
}
