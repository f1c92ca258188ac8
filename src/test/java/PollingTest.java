/*
 * Drives the app's background poll against the local API server that serve starts with a data body
 * and a token, and checks the notifications posted plus the chat map and alert mark kept in the
 * Dart side's preferences. Each test seeds those preferences and sends startForegroundPoll through
 * AppHost.call, which also creates the service the app asks for. Some tests then poll again
 * directly through ChatForegroundService.Companion.pollNotifications. The last test counts the
 * process's open descriptors to check that refused fetches close their connections.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.evdato.zenlytics_mobile.ChatForegroundService;
import com.evdato.zenlytics_mobile.ChatNotificationWorker;
import com.evdato.zenlytics_mobile.MainActivity;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Chat and alert polling by the service, and the rules it rests on, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PollingTest extends ApiServerSetup {

    @Test
    public void serviceNotifiesTheFirstNewerChatAndRecordsEveryConversation() throws Exception {
        serve(CHATS, "token");
        // Three conversations already have a stored last id; conversation 9 has none.
        host.prefs().edit().putString("flutter.bg_chat_map", "{\"8\":\"45\",\"7\":\"40\",\"5\":\"30\"}").commit();
        host.call(MainActivity.SERVICE_CHANNEL, "startForegroundPoll");

        assertTrue(AppHost.await(() -> host.notifications().size() == 2));
        // The ids of all four conversations are recorded, 9 included, yet the next assertion
        // expects only one chat notification, for conversation 7, beside the monitoring one with
        // id 1.
        assertEquals("{\"8\":\"50\",\"7\":\"42\",\"5\":\"31\",\"9\":\"12\"}", host.prefs().getString("flutter.bg_chat_map", null));
        assertEquals(List.of("1 | TOD 360 AI | Monitoring messages | route null",
                "30000 | New message from Ana Ruiz | On site? | route /chat/7?name=Ana+Ruiz"), host.notifications());
    }

    @Test
    public void servicePostsAtMostFiveNewAlertsAndMovesTheMarkPastAll() throws Exception {
        serve(ALERTS, "token");
        host.prefs().edit().putLong("flutter.bg_last_alert_id", 100L).commit();
        host.call(MainActivity.SERVICE_CHANNEL, "startForegroundPoll");

        // The mark goes from 100 to 106 even though only five alert notifications are posted.
        assertTrue(AppHost.await(() -> host.prefs().getLong("flutter.bg_last_alert_id", 0) == 106L));
        assertTrue(AppHost.await(() -> host.notifications().size() == 6));
        // AppHost.notifications sorts rows as strings, so they follow ids 20000 to 20004, not the
        // order of posting.
        assertEquals(List.of("1 | TOD 360 AI | Monitoring messages | route null",
                "20000 | Employee Alert | a1 | route /alerts", "20001 | Employee Alert | a6 | route /alerts",
                "20002 | Employee Alert | a2 | route /alerts", "20003 | Employee Alert | a3 | route /alerts",
                "20004 | Employee Alert | a4 | route /alerts"), host.notifications());
    }

    @Test
    public void withoutATokenNothingIsFetched() throws Exception {
        serve(CHATS, null);
        host.call(MainActivity.SERVICE_CHANNEL, "startForegroundPoll");
        // A direct poll as well, so the zero count covers more than the service's start.
        ChatForegroundService.Companion.pollNotifications(service());
        assertEquals(0, server.requests.get());
    }

    @Test
    public void aRefusedOrFailedRequestChangesNothing() throws Exception {
        // Joins both bodies into one JSON object: the closing "]}" of CHATS becomes "]," and
        // ALERTS loses its opening brace, so one data file answers both endpoints.
        serve(CHATS.replace("]}", "],") + ALERTS.substring(1), "wrong");
        host.prefs().edit().putString("flutter.bg_chat_map", "{\"7\":\"40\"}")
                .putLong("flutter.bg_last_alert_id", 100L).commit();
        host.call(MainActivity.SERVICE_CHANNEL, "startForegroundPoll");
        ChatForegroundService.Companion.pollNotifications(service());
        // Both GETs reached the server and were refused rather than skipped.
        assertTrue(server.requests.get() >= 2);

        server.stop();
        // With 'token' stored, this poll fails on the stopped server rather than on the token.
        host.prefs().edit().putString("flutter.jwt_token", "token").commit();
        ChatForegroundService.Companion.pollNotifications(service());

        assertEquals("{\"7\":\"40\"}", host.prefs().getString("flutter.bg_chat_map", null));
        assertEquals(100L, host.prefs().getLong("flutter.bg_last_alert_id", 0));
        // Only the monitoring notification remains.
        assertEquals(1, host.notifications().size());
    }

    @Test
    public void refusedFetchesLeaveNoConnectionOpen() throws Exception {
        serve(CHATS, null);
        // Built by hand, outside WorkManager, only to reach its fetchJson.
        ChatNotificationWorker worker = new ChatNotificationWorker(host.app, new WorkerParameters(UUID.randomUUID(),
                Data.EMPTY, List.of(), new WorkerParameters.RuntimeExtras(), 0, 0, null, null, null, null, null, null));
        int before = openFiles();
        for (int i = 0; i < 20; i++) {
            assertNull(ChatForegroundService.Companion.fetchJson(server.baseUrl() + "/alerts.php", "wrong"));
            assertNull(worker.fetchJson(server.baseUrl() + "/alerts.php", "wrong"));
        }
        // A closed connection may idle in the JDK's keep-alive cache for up to about ten seconds
        // before it is closed; a leaked one stays open.
        assertTrue(AppHost.await(() -> openFiles() < before + 10, 30_000));
    }

    private static int openFiles() {
        // Counts this process's open descriptors, sockets included, through Linux's /proc.
        return new File("/proc/self/fd").list().length;
    }

    private ChatForegroundService service() {
        // Exists only once AppHost.call has created it for a started service.
        return (ChatForegroundService) host.services.get(ChatForegroundService.class.getName()).get();
    }
}
