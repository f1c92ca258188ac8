import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.evdato.zenlytics_mobile.MainActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The periodic worker's poll, run by WorkManager. A class of its own: WorkManager lives on for
 * the whole JVM, and each test class gets a JVM of its own, so this one's is started by this app.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkerTest extends ApiServerSetup {

    @Test
    public void workManagerRunsTheWorkerForOnePollOnceTheNetworkIsUp() throws Exception {
        // The device's network is up and validated, as WorkManager wants for CONNECTED.
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        serve(CHATS.replace("]}", "],") + ALERTS.substring(1), "token");
        host.prefs().edit().putString("flutter.bg_chat_map", "{\"7\":\"40\"}")
                .putLong("flutter.bg_last_alert_id", 105L).commit();
        // Only the app's call: the service it asks for is not created, so the worker polls alone.
        host.activity.get().getFlutterEngine().getDartExecutor()
                .invokeMethod(MainActivity.SERVICE_CHANNEL, "startForegroundPoll", null);

        assertTrue(AppHost.await(() -> host.notifications().size() == 2));
        assertEquals(List.of("20000 | Employee Alert | a6 | route null",
                "30000 | New message from Ana Ruiz | On site? | route /chat/7"), host.notifications());
        assertEquals(106L, host.prefs().getLong("flutter.bg_last_alert_id", 0));
    }

}
