package app.tracking;

import E2.i_2;

import J2.h0_2;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Hands the first location it receives to the continuation and then stops listening.
 */
public final class SingleLocationListener implements LocationListener {
    public final LocationManager locationManager;
    public final J2.h continuation;

    public SingleLocationListener(LocationManager locationManager, J2.h continuation) {
        this.locationManager = locationManager;
        this.continuation = continuation;
    }

    @Override
    public final void onLocationChanged(Location location) {
        i_2.e(location, "loc");
        try {
            // Updates are removed before resuming, and failures are ignored so the resume still
            // runs.
            this.locationManager.removeUpdates(this);
        } catch (Exception ignored) {
        }
        // resume only while the continuation's state is still pending
        if (J2.h.k.get(this.continuation) instanceof h0_2) {
            // Later fixes arriving before removal take effect find the state no longer pending and
            // are dropped.
            this.continuation.resumeWith(location);
        }
    }

    @Override
    public final void onStatusChanged(String str, int i, Bundle bundle) {
    }

    @Override // android.location.LocationListener
    public final void onProviderEnabled(String str) {
        i_2.e(str, "p");
    }

    @Override // android.location.LocationListener
    public final void onProviderDisabled(String str) {
        i_2.e(str, "p");
    }
}
