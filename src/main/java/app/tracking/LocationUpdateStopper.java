package app.tracking;

import D2.l_2;

import android.location.LocationManager;

/**
 * Callback that stops location updates to the single listener.
 */
public final class LocationUpdateStopper implements l_2 {
    public final LocationManager locationManager;
    public final SingleLocationListener singleLocationListener;

    public LocationUpdateStopper(LocationManager locationManager, SingleLocationListener singleLocationListener) {
        this.locationManager = locationManager;
        this.singleLocationListener = singleLocationListener;
    }

    /**
     * Failures of removeUpdates are ignored, so this always returns t2.h.a.
     */
    @Override
    public final Object g(Object obj) {
        try {
            this.locationManager.removeUpdates(this.singleLocationListener);
        } catch (Exception ignored) {
        }
        return t2.h.a;
    }
}
