// The start: launches MainActivity under Robolectric with the API stand-in on this machine and a
// token stored as the Dart side stores it, calls the channel methods named in -Dcalls in order
// and prints each reply, then the notifications the app posted and the pings the server got.
// Run it with the README's start command; it is not part of the test suite.
import com.evdato.zenlytics_mobile.MainActivity;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.MobileApiServer;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        String token = System.getProperty("token", "demo-token");
        MobileApiServer server = new MobileApiServer(Integer.parseInt(System.getProperty("port", "8080")),
                token, Paths.get(System.getProperty("data", "stubs/server/api-data.json")));
        try {
            AppHost host = new AppHost();
            host.prefs().edit().putString("flutter.jwt_token", token)
                    .putLong("flutter.bg_my_id", Long.parseLong(System.getProperty("myId", "1"))).commit();
            if (System.getProperty("chatMap") != null) {
                // What an earlier run's poll left: conversations with a stored last id notify.
                host.prefs().edit().putString("flutter.bg_chat_map", System.getProperty("chatMap")).commit();
            }
            if (!"8080".equals(System.getProperty("port", "8080"))) {
                host.prefs().edit().putString("flutter.api_base_url", server.baseUrl()).commit();
            }
            String route = System.getProperty("route");
            host.launch(route == null || route.isEmpty() ? null : route);
            System.out.println("launched MainActivity" + (route == null ? "" : " with route " + route));
            for (String method : System.getProperty("calls", "startForegroundPoll,getPendingRoute,getPendingRoute,sayHello").split(",")) {
                method = method.trim();
                String channel = method.equals("getPendingRoute") ? MainActivity.ROUTE_CHANNEL : MainActivity.SERVICE_CHANNEL;
                System.out.println("call " + channel + " " + method + " -> " + host.call(channel, method));
                System.out.println("  running services: " + host.services.keySet());
                if (method.equals("startForegroundPoll")) {
                    for (WorkInfo info : WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("zenlytics_native_chat_poll").get()) {
                        System.out.println("  periodic work " + info.getState() + ", every "
                                + info.getPeriodicityInfo().getRepeatIntervalMillis() / 60_000 + " min, network "
                                + info.getConstraints().getRequiredNetworkType());
                    }
                    // Both GETs of the first poll answered, then a moment to post.
                    AppHost.await(() -> server.requests.get() >= 2);
                    Thread.sleep(1000);
                }
                if (method.equals("startLocationTracking")) {
                    host.giveFix(40.4168, -3.7038);
                    AppHost.await(() -> !server.pings.isEmpty());
                }
            }
            System.out.println("notifications:");
            host.notifications().forEach(row -> System.out.println("  " + row));
            System.out.println("stored chat map " + host.prefs().getString("flutter.bg_chat_map", null)
                    + ", alert mark " + host.prefs().getLong("flutter.bg_last_alert_id", 0));
            System.out.println("pings received by the server: " + server.pings);
        } finally {
            server.stop();
        }
    }
}
