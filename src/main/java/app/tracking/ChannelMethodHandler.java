package app.tracking;

import E0.p_2;

import E2.i_2;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.evdato.zenlytics_mobile.ChatForegroundService;
import com.evdato.zenlytics_mobile.ChatNotificationWorker;
import com.evdato.zenlytics_mobile.LocationForegroundService;
import com.evdato.zenlytics_mobile.MainActivity;

import i2.j_2;

import j2.m_2;
import j2.n_2;
import j2.o;

import java.util.LinkedHashSet;
import java.util.concurrent.TimeUnit;

import t.v_2;

import v0.C_2;
import v0.D_2;
import v0.w_2;

import w0.q_2;

public final class ChannelMethodHandler implements n_2 {
    public final int channelKind;
    public final MainActivity activity;

    /**
     * Kind 0 serves service and poll control, and any other value serves the pending route.
     */
    public ChannelMethodHandler(MainActivity mainActivity, int i) {
        this.channelKind = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onMethodCall(m_2 call, o result) {
        MainActivity activity = this.activity;
        // kind 0 controls the services and the chat poll, any other kind serves the pending route
        switch (this.channelKind) {
            case 0:
                i_2.e(call, "call");
                String str = call.a;
                // A null method name gets the same reply as an unknown one.
                if (str != null) {
                    switch (str) {
                        case "stopForegroundPoll":
                            activity.getClass();
                            activity.stopService(new Intent(activity, ChatForegroundService.class));
                            ((j_2) result).b(null);
                            break;
                        case "startLocationTracking":
                            activity.getClass();
                            Intent intent = new Intent(activity, LocationForegroundService.class);
                            // From API 26 the start goes through C.a_2.m instead of startService.
                            if (Build.VERSION.SDK_INT >= 26) {
                                C.a_2.m(activity, intent);
                            } else {
                                activity.startService(intent);
                            }
                            ((j_2) result).b(null);
                            break;
                        case "startForegroundPoll":
                            activity.getClass();
                            Intent intent2 = new Intent(activity, ChatForegroundService.class);
                            if (Build.VERSION.SDK_INT >= 26) {
                                C.a_2.m(activity, intent2);
                            } else {
                                activity.startService(intent2);
                            }
                            // 15 minutes is 900000 ms, exactly the minimum, so no warning is
                            // logged and both interval and flex end up as 900000.
                            TimeUnit unit = TimeUnit.MINUTES;
                            i_2.e(unit, "repeatIntervalTimeUnit");
                            v_2 builder = new C_2(ChatNotificationWorker.class);
                            p_2 workSpec = (p_2) builder.c;
                            long intervalMillis = unit.toMillis(15L);
                            // intervals below 900000 ms are raised to 900000 ms
                            if (intervalMillis < 900000L) {
                                w_2.e().h(p_2.y,
                                        "Interval duration lesser than minimum allowed value; Changed to 900000");
                            }
                            workSpec.e(intervalMillis < 900000L ? 900000L : intervalMillis,
                                    intervalMillis < 900000L ? 900000L : intervalMillis);
                            ((p_2) builder.c).j = new v0.e(new F0.h(null), 2, false, false, false, false, -1L, -1L, u2.f_2.l0(new LinkedHashSet()));
                            D_2 request = (D_2) builder.c();
                            Context applicationContext = activity.getApplicationContext();
                            i_2.d(applicationContext, "getApplicationContext(...)");
                            // The unique work name is fixed, so every start addresses the same
                            // name.
                            q_2.F(applicationContext).E("zenlytics_native_chat_poll", 2, request);
                            ((j_2) result).b(null);
                            break;
                        case "stopLocationTracking":
                            activity.getClass();
                            // Only the service is stopped; the periodic work from
                            // startForegroundPoll is left enqueued.
                            activity.stopService(new Intent(activity, LocationForegroundService.class));
                            ((j_2) result).b(null);
                            break;
                        default:
                            ((j_2) result).c();
                            break;
                    }
                } else {
                    ((j_2) result).c();
                }
                break;
            default:
                i_2.e(call, "call");
                if (i_2.a(call.a, "getPendingRoute")) {
                    // The route is cleared after it is read, so it is delivered once, and later
                    // calls get null until a new one is set.
                    String str2 = activity.pendingRoute;
                    ((j_2) result).b(str2);
                    activity.pendingRoute = null;
                } else {
                    ((j_2) result).c();
                }
                break;
        }
    }
}
