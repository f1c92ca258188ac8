import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;

import com.evdato.zenlytics_mobile.MainActivity;

import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.MobileApiServer;

/** The location ping, through the service as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private final AppHost host = new AppHost();
    private MobileApiServer server;

    @Before
    public void start() throws Exception {
        server = new MobileApiServer(0, "token", Paths.get("stubs/server/api-data.json"));
        host.prefs().edit().putString("flutter.jwt_token", "token")
                .putString("flutter.api_base_url", server.baseUrl()).commit();
        host.launch(null);
        host.call(MainActivity.SERVICE_CHANNEL, "startLocationTracking");
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aFixIsSentToTheApiWithTheStoredToken() throws Exception {
        host.giveFix(52.52, 13.405);
        assertTrue(AppHost.await(() -> !server.pings.isEmpty()));
        JSONObject ping = server.pings.get(0);
        assertEquals(52.52, ping.getDouble("latitude"), 1e-9);
        assertEquals(13.405, ping.getDouble("longitude"), 1e-9);
    }

    @Test
    public void stoppingWhileAFixIsAwaitedRemovesTheListener() {
        assertTrue(AppHost.await(() -> !gpsListenersEmpty()));
        host.call(MainActivity.SERVICE_CHANNEL, "stopLocationTracking");
        assertTrue(AppHost.await(this::gpsListenersEmpty));
    }

    private boolean gpsListenersEmpty() {
        return shadowOf(host.locationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty();
    }
}
