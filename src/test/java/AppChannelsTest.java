import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.evdato.zenlytics_mobile.ChatForegroundService;
import com.evdato.zenlytics_mobile.LocationForegroundService;
import com.evdato.zenlytics_mobile.MainActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The channel jobs, through MainActivity and its channels as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class AppChannelsTest {

    private final AppHost host = new AppHost();

    private String call(String channel, String method) {
        return host.call(channel, method).toString();
    }

    private WorkInfo onlyPeriodicWork() throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(host.app)
                .getWorkInfosForUniqueWork("zenlytics_native_chat_poll").get();
        assertEquals(1, infos.size());
        return infos.get(0);
    }

    @Test
    public void startForegroundPollStartsTheServiceAndKeepsOnePeriodicWork() throws Exception {
        host.launch(null);
        assertEquals("success(null)", call(MainActivity.SERVICE_CHANNEL, "startForegroundPoll"));
        assertTrue(host.services.containsKey(ChatForegroundService.class.getName()));
        WorkInfo work = onlyPeriodicWork();
        assertEquals(15 * 60_000L, work.getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(NetworkType.CONNECTED, work.getConstraints().getRequiredNetworkType());

        call(MainActivity.SERVICE_CHANNEL, "startForegroundPoll");
        assertEquals(work.getId(), onlyPeriodicWork().getId());
    }

    @Test
    public void stopForegroundPollStopsTheServiceAndLeavesTheWork() throws Exception {
        host.launch(null);
        call(MainActivity.SERVICE_CHANNEL, "startForegroundPoll");
        assertEquals("success(null)", call(MainActivity.SERVICE_CHANNEL, "stopForegroundPoll"));
        assertTrue(host.services.isEmpty());
        assertEquals(WorkInfo.State.ENQUEUED, onlyPeriodicWork().getState());
    }

    @Test
    public void locationTrackingStartsAndStopsItsService() {
        host.launch(null);
        assertEquals("success(null)", call(MainActivity.SERVICE_CHANNEL, "startLocationTracking"));
        assertTrue(host.services.containsKey(LocationForegroundService.class.getName()));
        assertEquals("success(null)", call(MainActivity.SERVICE_CHANNEL, "stopLocationTracking"));
        assertTrue(host.services.isEmpty());
    }

    @Test
    public void unknownMethodsAreNotImplementedOnBothChannels() {
        host.launch(null);
        assertEquals("notImplemented", call(MainActivity.SERVICE_CHANNEL, "getPendingRoute"));
        assertEquals("notImplemented", call(MainActivity.ROUTE_CHANNEL, "startForegroundPoll"));
        assertEquals("notImplemented", call(MainActivity.SERVICE_CHANNEL, null));
    }

    @Test
    public void pendingRouteIsHandedOverOnceAndANewIntentBringsAnother() {
        host.launch("/alerts");
        assertEquals("success(/alerts)", call(MainActivity.ROUTE_CHANNEL, "getPendingRoute"));
        assertEquals("success(null)", call(MainActivity.ROUTE_CHANNEL, "getPendingRoute"));

        host.activity.newIntent(host.launchIntent("/chat/7?name=Ana+Ruiz"));
        assertEquals("success(/chat/7?name=Ana+Ruiz)", call(MainActivity.ROUTE_CHANNEL, "getPendingRoute"));
    }
}
