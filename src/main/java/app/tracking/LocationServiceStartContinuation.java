package app.tracking;

import com.evdato.zenlytics_mobile.LocationForegroundService;

/**
 * Suspension state of {@link LocationForegroundService#requestLocation}.
 */
public final class LocationServiceStartContinuation extends y2.c_2 {
    public LocationForegroundService spilledService;
    public Object result;
    public int label;
    public final LocationForegroundService service;

    public LocationServiceStartContinuation(LocationForegroundService locationForegroundService, y2.c_2 completion) {
        super(completion);
        this.service = locationForegroundService;
    }

    @Override
    public final Object j(Object obj) {
        // Stores the value that requestLocation picks up on resumption.
        this.result = obj;
        // Sets the sign bit of label so requestLocation treats this call as a resumption of this
        // frame.
        this.label |= Integer.MIN_VALUE;
        return this.service.requestLocation(this);
    }
}
