/*
 * Runs a foreground service that shows a silent ongoing notification as soon as it is created,
 * then polls the mobile API every 15 seconds on an IO coroutine scope until it is destroyed. Each
 * poll reads the JWT, the base URL and the user's own id from the SharedPreferences file the
 * Flutter side writes. It fetches conversations and alerts through fetchJson and raises at most
 * one chat notification and up to five alert notifications. Progress between polls lives in two
 * preference keys: a JSON map from conversation id to last seen message id, and the highest alert
 * id seen.
 */
package com.evdato.zenlytics_mobile

import compat.NotificationChannels

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.json.JSONObject

// ── Background Service ─────────────────────────────────────────────────────

class ChatForegroundService : Service() {

    /**
     * SupervisorJob keeps a failed child from cancelling the whole scope; onDestroy cancels the
     * scope, which ends the polling loop.
     */
    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())


    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Channels exist only on Android O and later, so this block is skipped on older
            // versions; each channel is configured before it is registered.
            nm.createNotificationChannel(NotificationChannels.createChatChannel().also { NotificationChannels.configureChatChannel(it); NotificationChannels.configureChatChannelExtras(it) })
            nm.createNotificationChannel(NotificationChannels.createAlertsChannel().also { NotificationChannels.configureAlertsChannel(it); NotificationChannels.configureAlertsChannelExtras(it) })
            nm.createNotificationChannel(NotificationChannels.createOngoingChannel().also { NotificationChannels.configureOngoingChannel(it) })
        }

        // Foreground notification MUST be shown immediately to keep service alive
        val intent = applicationContext.packageManager.getLaunchIntentForPackage(applicationContext.packageName)
        // Falls back to an empty Intent when the package has no launch activity, so getActivity
        // still receives a non-null intent.
        val pi = PendingIntent.getActivity(
            applicationContext, 0, intent ?: Intent(), PendingIntent.FLAG_IMMUTABLE
        )

        // Posted on the ongoing channel; PRIORITY_MIN and setSilent keep this status notification
        // quiet, and setOngoing stops the user from swiping it away.
        val ongoingNotif = NotificationCompat.Builder(applicationContext, "zenlytics_ongoing")
            .setContentTitle("TOD 360 AI")
            .setContentText("Monitoring messages")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setSilent(true) // Don't play alert tones
            .build()

        // Id 1 differs from the 20000-range alert ids and the 30000 chat id, so poll notifications
        // never replace this one.
        startForeground(1, ongoingNotif)
        // Keep polling the server while the service runs
        scope.launch {
            // A failed round is swallowed so the loop keeps going; delay is also the point where
            // cancellation from onDestroy stops the loop.
            while (isActive) {
                try {
                    pollNotifications(this@ChatForegroundService)
                } catch (e: Exception) {
                }
                delay(15_000)
            }
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after killing it, which runs onCreate
     * and restarts polling.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY

    override fun onDestroy() { scope.cancel(); super.onDestroy() }
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * Runs one poll round: chats first, then alerts, each skipped silently when fetchJson
         * returns null.
         */
        fun pollNotifications(service: ChatForegroundService) {
            val prefs = service.applicationContext.getSharedPreferences(
                "FlutterSharedPreferences", Context.MODE_PRIVATE
            )
            // Without a stored JWT the round ends before any request and no preference changes.
            val jwt = prefs.getString("flutter.jwt_token", null) ?: return
            val baseUrl = prefs.getString(
                "flutter.api_base_url",
                "http://localhost:8080/employeetrack/api/mobile"
            ) ?: "http://localhost:8080/employeetrack/api/mobile"
            // Flutter's preferences plugin stores ints as Long, hence getLong; 0 means no id is
            // stored.
            val myId = prefs.getLong("flutter.bg_my_id", 0).toInt()

            // ── 1. Poll chat conversations ─────────────────────────────────
            fetchJson("$baseUrl/chat.php?action=get_conversations", jwt)?.let { json ->
                val convs = json.optJSONArray("conversations") ?: return@let

                // Read once and parsed twice: chatMap stays unchanged for comparisons while newMap
                // collects this round's updates.
                val chatMapRaw = prefs.getString("flutter.bg_chat_map", "{}") ?: "{}"
                val chatMap = JSONObject(chatMapRaw)
                val newMap = JSONObject(chatMapRaw)

                var bestSenderName = "Someone"
                var bestMsg = "New message"
                var bestConvId: Int? = null

                for (i in 0 until convs.length()) {
                    val c = convs.getJSONObject(i)
                    val convId = c.optInt("conv_id", 0).toString()
                    // Conversations without a stored positive id are only recorded, not notified
                    val lastRead = chatMap.optString(convId, "").toIntOrNull()?.takeIf { it > 0 } ?: -1
                    val lastMsgId = c.optInt("last_msg_id", 0)
                    val lastSenderId = c.optInt("last_sender_id", 0)

                    // Example: stored "5", last_msg_id 7, last_sender_id 12, myId 3, so a
                    // notification is due; a sender id of 0 or the user's own id never notifies.
                    if (lastRead >= 0 && lastMsgId > lastRead && lastSenderId != myId && lastSenderId != 0) {
                        // Only the first qualifying conversation in server order is shown; later
                        // matches are still recorded below.
                        if (bestConvId == null) {
                            bestSenderName = c.optString("other_name", "Someone")
                            bestMsg = c.optString("last_message", "New message")
                            bestConvId = c.optInt("conv_id", 0)
                        }
                    }
                    // Recorded for every conversation with a positive message id, notified or not,
                    // so the next poll compares against this value.
                    if (lastMsgId > 0) newMap.put(convId, lastMsgId.toString())
                }

                // Saved before the notification is built, so the same message is not announced
                // again on the next round.
                prefs.edit().putString("flutter.bg_chat_map", newMap.toString()).apply()

                if (bestConvId != null) {
                    // The sender name is URL-encoded, so a name with a space becomes First+Last in
                    // the query string.
                    val route = "/chat/${bestConvId}?name=${URLEncoder.encode(bestSenderName, "UTF-8")}"
                    val launchIntent = service.applicationContext.packageManager
                        .getLaunchIntentForPackage(service.applicationContext.packageName)?.apply {
                            // CLEAR_TOP with SINGLE_TOP reuses a running activity instead of
                            // stacking a new one; the route extra tells it where to go.
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                            putExtra("route", route)
                        }
                    if (launchIntent != null) {
                        // The conversation id is the request code, so each conversation gets its
                        // own PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras of an
                        // existing one.
                        val tapPi = PendingIntent.getActivity(
                            service.applicationContext, bestConvId, launchIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )

                        val notif = NotificationCompat.Builder(service.applicationContext, "chat_channel")
                            .setContentTitle("New message from $bestSenderName")
                            .setContentText(bestMsg)
                            .setStyle(NotificationCompat.BigTextStyle().bigText(bestMsg))
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentIntent(tapPi)
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .build()

                        // The fixed id 30000 means a newer chat notification replaces the previous
                        // one.
                        NotificationManagerCompat.from(service.applicationContext).notify(30000, notif)
                    }
                }
            }

            // ── 2. Poll employee alerts ────────────────────────────────────
            fetchJson("$baseUrl/alerts.php", jwt)?.let { json ->
                val alerts = json.optJSONArray("alerts")
                if (alerts != null && alerts.length() > 0) {
                    // Stored as Long for the same reason as the user id; 0 treats every positive
                    // alert id as new.
                    val lastAlertId = prefs.getLong("flutter.bg_last_alert_id", 0L).toInt()
                    val newAlerts = mutableListOf<JSONObject>()
                    var maxId = lastAlertId

                    for (i in 0 until alerts.length()) {
                        val a = alerts.getJSONObject(i)
                        val aId = a.optInt("id", 0)
                        // Example: stored 10 and server ids 12, 9, 11 give new alerts [12, 11] and
                        // maxId 12.
                        if (aId > lastAlertId) {
                            newAlerts.add(a)
                            if (aId > maxId) maxId = aId
                        }
                    }

                    if (newAlerts.isNotEmpty()) {
                        // maxId covers every new alert, including any beyond the five shown, so
                        // those are never shown later.
                        prefs.edit().putLong("flutter.bg_last_alert_id", maxId.toLong()).apply()
                        val nm = NotificationManagerCompat.from(service.applicationContext)

                        // Show up to 5 notifications for different alerts
                        newAlerts.take(5).forEachIndexed { index, alert ->
                            val msg = alert.optString("message", "New alert triggered")
                            // Ids 20000 to 20004 are reused each round, so a later batch
                            // overwrites the earlier one slot by slot.
                            val notifId = 20000 + index
                            
                            val intent = service.applicationContext.packageManager
                                .getLaunchIntentForPackage(service.applicationContext.packageName)?.apply {
                                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    putExtra("route", "/alerts")
                                }
                            if (intent != null) {
                                val tapPi = PendingIntent.getActivity(
                                    service.applicationContext, notifId, intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                                )

                                val notif = NotificationCompat.Builder(service.applicationContext, "alerts_channel")
                                    .setContentTitle("Employee Alert")
                                    .setContentText(msg)
                                    .setSmallIcon(R.drawable.ic_notification)
                                    .setContentIntent(tapPi)
                                    .setAutoCancel(true)
                                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                    .build()
                                nm.notify(notifId, notif)
                            }
                        }
                    }
                }
            }
        }

        /**
         * Sends an authenticated GET with 10 second connect and read timeouts and parses the body
         * as a JSON object; any status other than 200, an I/O error or malformed JSON yields null,
         * and the connection is closed in every case.
         */
        fun fetchJson(urlStr: String, jwt: String): JSONObject? {
            var conn: HttpURLConnection? = null
            return try {
                conn = URL(urlStr).openConnection() as HttpURLConnection
                conn.apply {
                    requestMethod = "GET"
                    setRequestProperty("Authorization", "Bearer $jwt")
                    setRequestProperty("Accept", "application/json")
                    connectTimeout = 10_000
                    readTimeout = 10_000
                }
                if (conn.responseCode == 200)
                    JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                else null
            } catch (e: Exception) { null } finally { conn?.disconnect() }
        }
    }
}
