package app.tracking;

import android.content.SharedPreferences;

import com.evdato.zenlytics_mobile.LocationForegroundService;

/**
 * Suspension state of {@link LocationForegroundService#sendLocationPing}.
 */
public final class LocationServiceSyncContinuation extends y2.c_2 {
    /**
     * The fields from spilledService to secondText keep local values alive across the suspension.
     */
    public LocationForegroundService spilledService;
    public SharedPreferences preferences;
    public String firstText;
    public String secondText;
    public Object result;
    public int label;
    public final LocationForegroundService service;

    public LocationServiceSyncContinuation(LocationForegroundService locationForegroundService, y2.c_2 completion) {
        super(completion);
        this.service = locationForegroundService;
    }

    @Override
    public final Object j(Object obj) {
        this.result = obj;
        // Sets the sign bit of label so sendLocationPing treats this call as a resumption of this
        // frame.
        this.label |= Integer.MIN_VALUE;
        return LocationForegroundService.sendLocationPing(this.service, this);
    }
}
