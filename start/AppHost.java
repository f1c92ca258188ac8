// The Android host and the Dart side, for the start and the tests: launches MainActivity under
// Robolectric, sends the Dart side's channel calls, creates and destroys the services that the
// app starts and stops (Robolectric only records those), grants permissions and gives location
// fixes as a device would, and reads back the notifications that the app posted.
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.evdato.zenlytics_mobile.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

public final class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public final Map<String, ServiceController<?>> services = new HashMap<>();
    public ActivityController<MainActivity> activity;

    public AppHost() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    /** The Dart side's settings, as it stores them. */
    public SharedPreferences prefs() {
        return app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    }

    /** Opens the app from the launcher, with a notification's route when one is given. */
    public void launch(String route) {
        activity = Robolectric.buildActivity(MainActivity.class, launchIntent(route)).setup();
    }

    public Intent launchIntent(String route) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (route != null) {
            intent.putExtra("route", route);
        }
        return intent;
    }

    /** Calls a channel method as the Dart side does, then plays the host for the services. */
    public DartExecutor.Reply call(String channel, String method) {
        DartExecutor.Reply reply = activity.get().getFlutterEngine().getDartExecutor()
                .invokeMethod(channel, method, null);
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            String name = started.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(serviceClass(name), started).create()
                        .startCommand(0, 1));
            }
        }
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<?> controller = services.remove(stopped.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
        return reply;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends android.app.Service> serviceClass(String name) {
        try {
            return (Class<? extends android.app.Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Waits for the app to ask for GPS updates, then gives it a fix. */
    public void giveFix(double latitude, double longitude) {
        await(() -> !shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each posted notification: id, title, text and tap route. */
    public List<String> notifications() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> rows = new ArrayList<>();
        for (StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
            Notification n = sbn.getNotification();
            String route = n.contentIntent == null ? null
                    : shadowOf(n.contentIntent).getSavedIntent().getStringExtra("route");
            rows.add(sbn.getId() + " | " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | route " + route);
        }
        rows.sort(null);
        return rows;
    }

    /** Waits up to ten seconds for a condition, running the main looper meanwhile. */
    public static boolean await(BooleanSupplier condition) {
        return await(condition, 10_000);
    }

    public static boolean await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}
