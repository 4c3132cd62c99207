package app.platform;

import android.location.Location;
import android.location.LocationManager;

import com.pelvenex.crew.MainActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Ref.ObjectRef;

/**
 * Fallback for a location request that got no update in time: stops the listener and answers with
 * the location held in {@link #locationState}, or with an error when there is none.
 */
public final class LocationTimeoutTask implements Runnable {
    public final AtomicBoolean answered;
    public final MainActivity activity;
    public final ObjectRef locationState;
    public final channel.Result result;
    public final LocationManager locationManager;
    public final OneShotLocationListener listener;

    public LocationTimeoutTask(AtomicBoolean answered, MainActivity activity, ObjectRef locationState,
                               channel.Result result, LocationManager locationManager, OneShotLocationListener listener) {
        this.answered = answered;
        this.activity = activity;
        this.locationState = locationState;
        this.result = result;
        this.locationManager = locationManager;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // Only the run that flips the flag from false to true answers. Any later run returns
        // without touching result, so result is answered at most once for this flag.
        if (!answered.compareAndSet(false, true)) return;
        // A failure to remove the listener is caught and dropped, so the caller still gets an
        // answer below.
        try {
            locationManager.removeUpdates(listener);
        } catch (Throwable th) {
        }
        // When no location was stored by the time this runs, the caller gets the "unavailable"
        // error.
        Location best = (Location) locationState.element;
        if (best == null) {
            result.error("unavailable", "暂时无法获取定位", null);
        } else {
            activity.reverseGeocode(result, best);
        }
    }
}
