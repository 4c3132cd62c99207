/*
 * Reverse-geocodes the given coordinates with the platform Geocoder and delivers a map of
 * latitude, longitude, the Location's accuracy and a city name to the Result on the UI thread. The
 * city is the first address's locality, else its sub-admin area, else its admin area. A missing
 * Geocoder, an empty lookup or any exception during geocoding still ends in a success, with the
 * city as an empty string.
 */
package app.platform;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import channel.Result;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import com.pelvenex.crew.MainActivity;

import java.util.HashMap;
import java.util.Locale;

/**
 * Looks up the city for a location (locality, else sub-admin area, else admin area) and posts the
 * coordinates, accuracy and city back on the UI thread.
 */
public final class CityLookupTask implements Runnable {
    public final MainActivity activity;
    public final double latitude;
    public final double longitude;
    /**
     * Only the accuracy is read from this Location; the reported coordinates come from latitude
     * and longitude.
     */
    public final Location location;
    public final Result result;

    public CityLookupTask(MainActivity activity, double lat, double lon, Location location, Result result) {
        this.activity = activity;
        this.latitude = lat;
        this.longitude = lon;
        this.location = location;
        this.result = result;
    }

    @Override
    public final void run() {
        String city = "";
        try {
            if (Geocoder.isPresent()) {
                java.util.List list = new Geocoder(activity, Locale.getDefault())
                        .getFromLocation(latitude, longitude, 1);
                // An empty list gives null through firstOrNull, so every later field falls back to
                // null.
                Address address = list != null ? (Address) CollectionsKt.firstOrNull(list) : null;
                String locality = address != null ? address.getLocality() : null;
                if (locality == null) locality = address != null ? address.getSubAdminArea() : null;
                // Example: locality null and sub-admin area "X" gives "X"; the admin area is read
                // only when both are null.
                city = locality == null ? (address != null ? address.getAdminArea() : null) : locality;
                if (city == null) city = "";
            }
        } catch (Exception ignored) {
        }
        final HashMap map = MapsKt.hashMapOf(
                new Pair("latitude", latitude),
                new Pair("longitude", longitude),
                new Pair("accuracy", location.getAccuracy()),
                new Pair("city", city)
        );
        // The map is built before posting, so the UI-thread lambda only hands it to the result.
        activity.runOnUiThread(() -> result.success(map));
    }
}
