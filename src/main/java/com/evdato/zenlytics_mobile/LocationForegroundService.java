package com.evdato.zenlytics_mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import app.tracking.LocationServiceStartContinuation;
import app.tracking.LocationServiceSyncContinuation;
import app.tracking.LocationUpdateStopper;
import app.tracking.SingleLocationListener;

import compat.NotificationChannels;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CancellableContinuationImpl;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.SupervisorKt;

import org.json.JSONObject;

/**
 * Foreground service that sends the device's location to the API, at start and then every
 * PING_INTERVAL_MS while it runs.
 */
public final class LocationForegroundService extends Service {

    /**
     * Kept apart from the chat service's 1, the chat id 30000 and the alert ids 20000–20004.
     */
    public static final int NOTIFICATION_ID = 2;
    public static final long PING_INTERVAL_MS = 60_000L;

    /**
     * Cancelled in onDestroy, which cancels a pending wait for a fix.
     */
    public final CoroutineScope scope =
            CoroutineScopeKt.CoroutineScope(Dispatchers.getIO().plus(SupervisorKt.SupervisorJob(null)));
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The ping in progress; a tick that finds it still waiting for a fix starts no second one.
     */
    public Job pingJob;

    public final Runnable pingTick = new Runnable() {
        @Override
        public void run() {
            if (pingJob == null || !pingJob.isActive()) {
                pingJob = BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        (s, frame) -> sendLocationPing(LocationForegroundService.this, frame));
            }
            handler.postDelayed(this, PING_INTERVAL_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = NotificationChannels.createOngoingChannel();
            NotificationChannels.configureOngoingChannel(channel);
            nm.createNotificationChannel(channel);
        }
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pi = PendingIntent.getActivity(this, 0, launch != null ? launch : new Intent(),
                PendingIntent.FLAG_IMMUTABLE);
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "zenlytics_ongoing")
                .setContentTitle("TOD 360 AI")
                .setContentText("Sharing location")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .setSilent(true)
                .build());
        pingTick.run();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(pingTick);
        CoroutineScopeKt.cancel(scope, null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Suspends until the first fix from the GPS provider; cancelling the wait removes the
     * listener.
     */
    public final Object requestLocation(Continuation<? super Location> continuation) {
        LocationServiceStartContinuation frame;
        if (continuation instanceof LocationServiceStartContinuation
                && (((LocationServiceStartContinuation) continuation).label & Integer.MIN_VALUE) != 0) {
            frame = (LocationServiceStartContinuation) continuation;
            frame.label -= Integer.MIN_VALUE;
        } else {
            frame = new LocationServiceStartContinuation(this, (Continuation<Object>) continuation);
        }
        Object result = frame.result;
        switch (frame.label) {
            case 0:
                ResultKt.throwOnFailure(result);
                frame.spilledService = this;
                frame.label = 1;
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                CancellableContinuationImpl<Location> cancellable =
                        new CancellableContinuationImpl<>(IntrinsicsKt.intercepted(frame), 1);
                cancellable.initCancellability();
                SingleLocationListener listener = new SingleLocationListener(locationManager, cancellable);
                cancellable.invokeOnCancellation(new LocationUpdateStopper(locationManager, listener));
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener,
                        Looper.getMainLooper());
                return cancellable.getResult();
            case 1:
                ResultKt.throwOnFailure(result);
                return result;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
    }

    /**
     * Waits for a fix and sends it with the stored token; does nothing while no token is stored.
     * A failed request is dropped, so the next tick tries again.
     */
    public static Object sendLocationPing(LocationForegroundService service, Continuation<? super Unit> continuation) {
        LocationServiceSyncContinuation frame;
        if (continuation instanceof LocationServiceSyncContinuation
                && (((LocationServiceSyncContinuation) continuation).label & Integer.MIN_VALUE) != 0) {
            frame = (LocationServiceSyncContinuation) continuation;
            frame.label -= Integer.MIN_VALUE;
        } else {
            frame = new LocationServiceSyncContinuation(service, (Continuation<Object>) continuation);
        }
        Object result = frame.result;
        String jwt;
        String baseUrl;
        switch (frame.label) {
            case 0:
                ResultKt.throwOnFailure(result);
                SharedPreferences prefs = service.getApplicationContext()
                        .getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
                jwt = prefs.getString("flutter.jwt_token", null);
                if (jwt == null) {
                    return Unit.INSTANCE;
                }
                baseUrl = prefs.getString("flutter.api_base_url",
                        "http://localhost:8080/employeetrack/api/mobile");
                if (baseUrl == null) {
                    baseUrl = "http://localhost:8080/employeetrack/api/mobile";
                }
                frame.spilledService = service;
                frame.preferences = prefs;
                frame.jwt = jwt;
                frame.baseUrl = baseUrl;
                frame.label = 1;
                try {
                    result = service.requestLocation(frame);
                } catch (Exception e) {
                    // No provider or no permission: this ping is dropped.
                    return Unit.INSTANCE;
                }
                if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    return result;
                }
                break;
            case 1:
                jwt = frame.jwt;
                baseUrl = frame.baseUrl;
                ResultKt.throwOnFailure(result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        Location location = (Location) result;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(baseUrl + "/location.php").openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", "Bearer " + jwt);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(10_000);
            conn.setDoOutput(true);
            byte[] body = new JSONObject()
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            // Reading responseCode completes the request.
            conn.getResponseCode();
        } catch (Exception e) {
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return Unit.INSTANCE;
    }
}
