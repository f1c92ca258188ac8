/*
 * Answers the Flutter method-channel calls of a MainActivity, and channelKind, fixed at
 * construction, chooses which method names an instance understands. Kind 0 starts and stops a
 * location foreground service and a chat foreground service. Starting the chat service also
 * enqueues a periodic background poll with WorkManager. Every other kind returns the activity's
 * pendingRoute and then clears it, so that state is shared with the activity. Each branch replies
 * once: success, or notImplemented for unknown or null method names.
 */
package app.tracking;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import androidx.work.impl.utils.NetworkRequestCompat;

import com.evdato.zenlytics_mobile.ChatForegroundService;
import com.evdato.zenlytics_mobile.ChatNotificationWorker;
import com.evdato.zenlytics_mobile.LocationForegroundService;
import com.evdato.zenlytics_mobile.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.LinkedHashSet;
import java.util.concurrent.TimeUnit;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

public final class ChannelMethodHandler implements MethodChannel.MethodCallHandler {
    /**
     * 0 selects the service and poll methods; any other value, not only 1, selects the
     * pending-route method.
     */
    public final int channelKind;
    public final MainActivity activity;

    public ChannelMethodHandler(MainActivity mainActivity, int channelKind) {
        this.channelKind = channelKind;
        this.activity = mainActivity;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // kind 0 controls the services and the chat poll, any other kind serves the pending route
        switch (this.channelKind) {
            case 0:
                Intrinsics.checkNotNullParameter(call, "call");
                String method = call.method;
                // A switch on a null String would throw NullPointerException, so a null method
                // name gets notImplemented here instead.
                if (method != null) {
                    switch (method) {
                        // Only the chat service is stopped; the periodic work enqueued by
                        // startForegroundPoll stays scheduled.
                        case "stopForegroundPoll":
                            // stopService on a service that is not running has no effect, and the
                            // call still reports success.
                            activity.stopService(new Intent(activity, ChatForegroundService.class));
                            result.success(null);
                            break;
                        case "startLocationTracking":
                            Intent intent = new Intent(activity, LocationForegroundService.class);
                            // From API 26 the start goes through ContextCompat.startForegroundService
                            // instead of startService.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                ContextCompat.startForegroundService(activity, intent);
                            } else {
                                activity.startService(intent);
                            }
                            result.success(null);
                            break;
                        case "startForegroundPoll":
                            // The service is started the same way as for location tracking, and
                            // the periodic work is enqueued after it.
                            Intent pollIntent = new Intent(activity, ChatForegroundService.class);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                ContextCompat.startForegroundService(activity, pollIntent);
                            } else {
                                activity.startService(pollIntent);
                            }
                            // 15 minutes is 900000 ms, exactly the minimum, so no warning is
                            // logged and both interval and flex end up as 900000.
                            // intervals below 900000 ms are raised to 900000 ms
                            PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(ChatNotificationWorker.class, 15L, TimeUnit.MINUTES);
                            // The work runs only while a network is connected; the charging, idle,
                            // battery-not-low and storage-not-low requirements are all off, and
                            // the content URI trigger set is empty.
                            builder.setConstraints(new Constraints(new NetworkRequestCompat(null), NetworkType.CONNECTED, false, false, false, false, -1L, -1L, CollectionsKt.toSet(new LinkedHashSet<>())));
                            PeriodicWorkRequest request = builder.build();
                            Context applicationContext = activity.getApplicationContext();
                            Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                            // With KEEP, a poll already enqueued under this unique name is left as
                            // it is and the new request is dropped, so repeated
                            // startForegroundPoll calls do not reset its schedule.
                            WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork("zenlytics_native_chat_poll", ExistingPeriodicWorkPolicy.KEEP, request);
                            result.success(null);
                            break;
                        case "stopLocationTracking":
                            activity.stopService(new Intent(activity, LocationForegroundService.class));
                            result.success(null);
                            break;
                        default:
                            result.notImplemented();
                            break;
                    }
                } else {
                    result.notImplemented();
                }
                break;
            default:
                Intrinsics.checkNotNullParameter(call, "call");
                // areEqual treats a null method name as unequal, so that case reaches
                // notImplemented without a separate null check.
                if (Intrinsics.areEqual(call.method, "getPendingRoute")) {
                    // The route is sent before it is cleared, so it is delivered at most once; a
                    // second call returns null until the activity sets pendingRoute again.
                    result.success(activity.pendingRoute);
                    activity.pendingRoute = null;
                } else {
                    result.notImplemented();
                }
                break;
        }
    }
}
