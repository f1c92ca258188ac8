/*
 * Waits for a single location fix for a suspended coroutine. The first onLocationChanged
 * unregisters the listener and resumes the continuation with that Location. Status and provider
 * callbacks change nothing, so a disabled provider leaves the wait pending.
 */
package app.tracking;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CancellableContinuationImpl;

public final class SingleLocationListener implements LocationListener {
    public final LocationManager locationManager;
    public final CancellableContinuationImpl<Location> continuation;

    public SingleLocationListener(LocationManager locationManager, CancellableContinuationImpl<Location> continuation) {
        this.locationManager = locationManager;
        this.continuation = continuation;
    }

    @Override
    public final void onLocationChanged(Location location) {
        Intrinsics.checkNotNullParameter(location, "loc");
        try {
            // Unregistering comes first so that no further fixes are delivered. An exception here
            // is swallowed, so the resume below still happens.
            this.locationManager.removeUpdates(this);
        } catch (Exception ignored) {
        }
        // resume only while the continuation's state is still pending
        if (this.continuation.isActive()) {
            // A fix that arrives after cancellation or after an earlier resume is therefore
            // dropped.
            this.continuation.resumeWith(location);
        }
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public final void onProviderEnabled(String provider) {
        Intrinsics.checkNotNullParameter(provider, "p");
    }

    @Override
    public final void onProviderDisabled(String provider) {
        Intrinsics.checkNotNullParameter(provider, "p");
    }
}
