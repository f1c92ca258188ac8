/*
 * Unregisters the given SingleLocationListener from its LocationManager whenever it is invoked. It
 * ignores the cause argument and any exception from removeUpdates.
 */
package app.tracking;

import android.location.LocationManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class LocationUpdateStopper implements Function1 {
    public final LocationManager locationManager;
    public final SingleLocationListener singleLocationListener;

    public LocationUpdateStopper(LocationManager locationManager, SingleLocationListener singleLocationListener) {
        this.locationManager = locationManager;
        this.singleLocationListener = singleLocationListener;
    }

    /**
     * Failures of removeUpdates are ignored, so this always returns Unit.INSTANCE.
     */
    @Override
    public final Object invoke(Object cause) {
        try {
            // The listener also removes itself in onLocationChanged, so it may already be
            // unregistered when this runs.
            this.locationManager.removeUpdates(this.singleLocationListener);
        } catch (Exception ignored) {
        }
        return Unit.INSTANCE;
    }
}
