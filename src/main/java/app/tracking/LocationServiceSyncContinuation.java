/*
 * Carries the resume state of the static LocationForegroundService.sendLocationPing, which takes
 * the service as an explicit argument. invokeSuspend stores the outcome in result, flags label and
 * calls sendLocationPing again with this object. The method then continues from the step in label,
 * using the preferences, jwt and baseUrl saved here.
 */
package app.tracking;

import android.content.SharedPreferences;

import com.evdato.zenlytics_mobile.LocationForegroundService;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Suspension state of {@link LocationForegroundService#sendLocationPing}.
 */
public final class LocationServiceSyncContinuation extends ContinuationImpl {
    /**
     * The fields from spilledService to baseUrl keep local values alive across the suspension.
     */
    public LocationForegroundService spilledService;
    public SharedPreferences preferences;
    public String jwt;
    public String baseUrl;
    public Object result;
    public int label;
    public final LocationForegroundService service;

    public LocationServiceSyncContinuation(LocationForegroundService locationForegroundService, Continuation<Object> completion) {
        super(completion);
        this.service = locationForegroundService;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit on label marks this call as a resume, as in the start continuation.
        this.label |= Integer.MIN_VALUE;
        return LocationForegroundService.sendLocationPing(this.service, this);
    }
}
