/*
 * Runs getLocation on the location channel against Robolectric's LocationManager shadow and the
 * AddressBook Geocoder, whose answer each test sets. setUp turns location on with only the network
 * provider enabled and grants fine location, and tests change that state to reach each answer.
 * Answers can come after the call returns, so tests read the Answer's value, code and count after
 * idling the main looper with await or idleFor. The tests cover a recent fix answered with its
 * city, a stale one waiting for an update with an 8 s fallback, and the codes disabled, busy,
 * denied and unavailable. fix and answerPermission also serve other tests.
 */
package com.pelvenex.crew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import channel.Messenger.Answer;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationChannelTest.AddressBook.class)
public class LocationChannelTest {
    /** Geocoder answering with the addresses a test sets. */
    @Implements(Geocoder.class)
    public static class AddressBook {
        /**
         * Static so the shadow can read it; a static survives between tests, so setUp resets it.
         */
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    private MainActivity activity;
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        // Reset before each test, so a lookup answers an empty list unless the test sets
        // addresses.
        AddressBook.addresses = Collections.emptyList();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        locations = shadowOf(activity.getSystemService(LocationManager.class));
        locations.setLocationEnabled(true);
        locations.setProviderEnabled("network", true);
        locations.setProviderEnabled("gps", false);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Accuracy is always 12 and the time lies ageMs before now.
     */
    static Location fix(double latitude, double longitude, long ageMs) {
        Location location = new Location("network");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(12f);
        location.setTime(System.currentTimeMillis() - ageMs);
        return location;
    }

    private Answer getLocation() {
        return activity.messenger.call("citro/location", "getLocation", null);
    }

    /** The user answers the permission dialog; the result comes back as the system sends it. */
    static void answerPermission(MainActivity activity, int requestCode, String permission, boolean granted) {
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(permission);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(permission);
        }
        // 0 and -1 are PackageManager's granted and denied results; the data is dispatched through
        // the activity-result path the framework uses for permission requests, which leads to
        // onRequestPermissionsResult.
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{granted ? 0 : -1});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode,
                Activity.RESULT_OK, data);
    }

    /** Runs the main looper until the city lookup thread has answered. */
    static void await(Answer answer) throws InterruptedException {
        // 500 rounds of a 10 ms sleep cap the wait at about five seconds plus idling.
        for (int i = 0; i < 500 && answer.count == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void recentFixAnswersWithItsCity() throws Exception {
        Address address = new Address(Locale.CHINA);
        // The address has no locality, and the answer's city is expected to be its subAdminArea,
        // Xihu.
        address.setSubAdminArea("Xihu");
        address.setAdminArea("Zhejiang");
        AddressBook.addresses = Collections.singletonList(address);
        // A one-minute-old fix is answered directly, without waiting for updates.
        locations.setLastKnownLocation("network", fix(30.25, 120.16, 60_000));

        Answer answer = getLocation();
        await(answer);

        Map<?, ?> value = (Map<?, ?>) answer.value;
        assertEquals(30.25, value.get("latitude"));
        assertEquals(120.16, value.get("longitude"));
        // Accuracy comes back as a float.
        assertEquals(12f, value.get("accuracy"));
        assertEquals("Xihu", value.get("city"));
        // The answer is sent exactly once.
        assertEquals(1, answer.count);
    }

    @Test
    public void staleFixAsksForUpdatesAndTimesOut() throws Exception {
        Location old = fix(30.0, 120.0, 10 * 60_000);
        locations.setLastKnownLocation("network", old);
        Answer fresh = getLocation();
        // A ten-minute-old fix is not answered at once; one update listener is registered instead.
        assertEquals(1, locations.getLocationUpdateListeners().size());
        locations.simulateLocation(fix(31.5, 121.5, 0));
        await(fresh);
        assertEquals(31.5, ((Map<?, ?>) fresh.value).get("latitude"));
        // The city is empty because AddressBook answers no addresses.
        assertEquals("", ((Map<?, ?>) fresh.value).get("city"));

        // No update within 8 s: the old fix answers, once.
        locations.setLastKnownLocation("network", old);
        Answer timedOut = getLocation();
        shadowOf(Looper.getMainLooper()).idleFor(8, TimeUnit.SECONDS);
        await(timedOut);
        assertEquals(30.0, ((Map<?, ?>) timedOut.value).get("latitude"));
        assertEquals(1, timedOut.count);
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        // With no fix at all the timeout answers unavailable.
        locations.setLastKnownLocation("network", null);
        Answer none = getLocation();
        shadowOf(Looper.getMainLooper()).idleFor(8, TimeUnit.SECONDS);
        assertEquals("unavailable", none.code);
    }

    @Test
    public void errorsForDisabledDeniedAndBusy() throws Exception {
        // A disabled network provider answers disabled.
        locations.setProviderEnabled("network", false);
        assertEquals("disabled", getLocation().code);

        // The permission is denied while the provider is still disabled, yet a permission request
        // with code 4301 goes out and the answer waits, so the permission is checked before the
        // provider.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Answer waiting = getLocation();
        assertEquals(0, waiting.count);
        assertEquals(4301, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A second call while the request is pending answers busy.
        assertEquals("busy", getLocation().code);

        // Refusing answers denied and clears locationPermissionCallback.
        answerPermission(activity, 4301, Manifest.permission.ACCESS_FINE_LOCATION, false);
        assertEquals("denied", waiting.code);
        assertNull(activity.locationPermissionCallback);

        // A grant goes on to the fix.
        Answer granted = getLocation();
        locations.setProviderEnabled("network", true);
        locations.setLastKnownLocation("network", fix(29.5, 119.5, 0));
        answerPermission(activity, 4301, Manifest.permission.ACCESS_FINE_LOCATION, true);
        await(granted);
        assertEquals(29.5, ((Map<?, ?>) granted.value).get("latitude"));
    }
}
