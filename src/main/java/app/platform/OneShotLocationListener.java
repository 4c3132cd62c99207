/*
 * Answers a pending Result with the first location fix it receives, then hands that fix to the
 * activity's reverseGeocode. The shared done flag lets only one caller through, so later updates,
 * and anything else holding the same flag, do nothing. On the winning fix it clears every pending
 * callback on the handler, such as a scheduled timeout, and unregisters itself from the
 * LocationManager before geocoding.
 */
package app.platform;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.pelvenex.crew.MainActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Intrinsics;

/**
 * One-shot location listener -- self-removes after the first fix.
 */
public final class OneShotLocationListener implements LocationListener {
    public final AtomicBoolean done;
    public final Handler handler;
    public final MainActivity activity;
    public final channel.Result result;
    public final LocationManager locationManager;

    public OneShotLocationListener(AtomicBoolean done, Handler handler, MainActivity activity,
                                   channel.Result result, LocationManager locationManager) {
        this.done = done;
        this.handler = handler;
        this.activity = activity;
        this.result = result;
        this.locationManager = locationManager;
    }

    @Override
    public final void onLocationChanged(Location location) {
        Intrinsics.checkNotNullParameter(location, "location");
        // compareAndSet succeeds only for the first caller, which keeps the result from being
        // answered twice.
        if (!done.compareAndSet(false, true)) return;
        // A null token removes every callback and message queued on this handler, not just one.
        handler.removeCallbacksAndMessages(null);
        try {
            // A failure to unregister is swallowed so the fix is still reported.
            locationManager.removeUpdates(this);
        } catch (Throwable th) {
        }
        activity.reverseGeocode(result, location);
    }

    /**
     * A disabled provider does not answer the result; the request keeps waiting for a fix or for
     * whatever else shares the flag.
     */
    @Override
    public final void onProviderDisabled(String provider) {
        Intrinsics.checkNotNullParameter(provider, "provider");
    }

    @Override
    public final void onProviderEnabled(String provider) {
        Intrinsics.checkNotNullParameter(provider, "provider");
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
