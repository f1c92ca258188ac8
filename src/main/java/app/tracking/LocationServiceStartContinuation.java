/*
 * Carries the resume state of LocationForegroundService.requestLocation. When the suspended work
 * finishes, invokeSuspend stores its outcome in result, flags label and calls requestLocation
 * again with this same object, so the method continues from the step recorded in label.
 */
package app.tracking;

import com.evdato.zenlytics_mobile.LocationForegroundService;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Suspension state of {@link LocationForegroundService#requestLocation}.
 */
public final class LocationServiceStartContinuation extends ContinuationImpl {
    public LocationForegroundService spilledService;
    public Object result;
    public int label;
    public final LocationForegroundService service;

    public LocationServiceStartContinuation(LocationForegroundService locationForegroundService, Continuation<Object> completion) {
        super(completion);
        this.service = locationForegroundService;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit of label marks this re-entry as a resume of the stored state rather
        // than a fresh call.
        this.label |= Integer.MIN_VALUE;
        return this.service.requestLocation(this);
    }
}
