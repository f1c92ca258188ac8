/*
 * Performs one polling round as a WorkManager coroutine worker, following the same steps as the
 * foreground service's poll: read the JWT, base URL and own id from the Flutter preferences, fetch
 * conversations and alerts, and post notifications. It uses the same preference keys for the
 * conversation map and the last alert id, so progress recorded by either path is seen by the
 * other. Each return in doWork is Result.success(), including the ones taken when no JWT is stored
 * or a fetch gives nothing.
 */
package com.evdato.zenlytics_mobile

import compat.NotificationChannels

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class ChatNotificationWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val prefs = applicationContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // Returning success without a token finishes the run quietly instead of scheduling a
        // retry.
        val jwt = prefs.getString("flutter.jwt_token", null) ?: return Result.success()
        val baseUrl = prefs.getString("flutter.api_base_url", "http://localhost:8080/employeetrack/api/mobile")
            ?: "http://localhost:8080/employeetrack/api/mobile"
        // Flutter stores ints as Long; 0 stands for an unknown user.
        val myId = prefs.getLong("flutter.bg_my_id", 0).toInt()

        // Registers the alerts and ongoing channels on Android O and later before any alert is
        // posted.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            nm.createNotificationChannel(NotificationChannels.createAlertsChannel().also { NotificationChannels.configureAlertsChannel(it); NotificationChannels.configureAlertsChannelExtras(it) })
            nm.createNotificationChannel(NotificationChannels.createOngoingChannel().also { NotificationChannels.configureOngoingChannel(it) })
        }

        // 1. Fetch Conversations (Chats)
        val chatJson = fetchJson("$baseUrl/chat.php?action=get_conversations", jwt)
        // A null response or a missing array skips the whole chat section without touching the
        // stored map.
        val convs = chatJson?.optJSONArray("conversations")
        
        if (convs != null) {
            val chatMapRaw = prefs.getString("flutter.bg_chat_map", "{}") ?: "{}"
            val chatMap = JSONObject(chatMapRaw)
            // chatMap stays as loaded for comparisons; newMap receives the updated ids and is
            // written back.
            val newMap = JSONObject(chatMapRaw)
            var bestMsg = ""
            var bestSenderName = "Someone"
            var bestConvId: Int? = null

            for (i in 0 until convs.length()) {
                val c = convs.getJSONObject(i)
                val otherName = c.optString("other_name", "Someone")
                val lastMsgStr = c.optString("last_message", "")
                val lastMsgId = c.optInt("last_msg_id", 0)
                val senderId = c.optInt("last_sender_id", 0)
                val convId = c.optInt("conv_id", 0).toString()

                // Conversations without a stored positive id are only recorded, not notified
                val lastReadId = chatMap.optString(convId, "").toIntOrNull()?.takeIf { it > 0 } ?: -1

                // The bestConvId == null test keeps the first qualifying conversation in server
                // order; a sender id of 0 or the user's own id never notifies.
                if (lastReadId >= 0 && lastMsgId > lastReadId && senderId != myId && senderId != 0 && bestConvId == null) {
                    bestMsg = lastMsgStr
                    bestSenderName = otherName
                    bestConvId = c.optInt("conv_id", 0)
                }
                // Every conversation with a positive message id is recorded, so first-seen
                // conversations become eligible from the next run.
                if (lastMsgId > 0) newMap.put(convId, lastMsgId.toString())
            }

            // Saved before notifying, so the same message is not announced on the next run.
            prefs.edit().putString("flutter.bg_chat_map", newMap.toString()).apply()
            
            if (bestConvId != null) {
                val intent = applicationContext.packageManager
                    .getLaunchIntentForPackage(applicationContext.packageName)?.apply {
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        // This route carries only the conversation id, with no name parameter.
                        putExtra("route", "/chat/$bestConvId")
                    }
                // The conversation id is the request code, keeping PendingIntents apart per
                // conversation; an empty Intent is the fallback when there is no launch activity.
                val pi = PendingIntent.getActivity(applicationContext, bestConvId, intent ?: Intent(), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                
                val builder = NotificationCompat.Builder(applicationContext, "chat_channel")
                    .setContentTitle("New message from $bestSenderName")
                    .setContentText(bestMsg)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(bestMsg))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                // The fixed id 30000 makes a newer chat notification replace the older one.
                NotificationManagerCompat.from(applicationContext).notify(30000, builder.build())
            }
        }

        // 2. Fetch Alerts (Alerts)
        val alertsJson = fetchJson("$baseUrl/alerts.php", jwt)
        val alerts = alertsJson?.optJSONArray("alerts")
        if (alerts != null && alerts.length() > 0) {
            // Example: stored 10 and alert ids 12, 9, 11 yield new alerts [12, 11] and a stored
            // maximum of 12.
            val lastAlertId = prefs.getLong("flutter.bg_last_alert_id", 0L).toInt()
            val newAlerts = mutableListOf<JSONObject>()
            var maxId = lastAlertId

            for (i in 0 until alerts.length()) {
                val a = alerts.getJSONObject(i)
                val aId = a.optInt("id", 0)
                if (aId > lastAlertId) {
                    newAlerts.add(a)
                    if (aId > maxId) maxId = aId
                }
            }

            if (newAlerts.isNotEmpty()) {
                // The stored maximum includes alerts beyond the first five, so those are never
                // shown later.
                prefs.edit().putLong("flutter.bg_last_alert_id", maxId.toLong()).apply()
                
                // Show up to 5 notifications
                newAlerts.take(5).forEachIndexed { index, alert ->
                    val msg = alert.optString("message", "New alert triggered")
                    // Ids 20000 to 20004 repeat each run, so a new batch overwrites the previous
                    // slots.
                    val notifId = 20000 + index
                    
                    val intent = applicationContext.packageManager
                        .getLaunchIntentForPackage(applicationContext.packageName)?.apply {
                            // Only SINGLE_TOP is set and no route extra is added, so a tap opens
                            // the app without naming a screen.
                            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        } ?: Intent()

                    val pi = PendingIntent.getActivity(applicationContext, notifId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    
                    val builder = NotificationCompat.Builder(applicationContext, "alerts_channel")
                        .setContentTitle("Employee Alert")
                        .setContentText(msg)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentIntent(pi)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    NotificationManagerCompat.from(applicationContext).notify(notifId, builder.build())
                }
            }
        }
        
        return Result.success()
    }

    /**
     * Performs a GET with a bearer token and 10 second timeouts, returning the parsed body only on
     * HTTP 200; other statuses or any exception give null, and the connection is always
     * disconnected.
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
            if (conn.responseCode == 200) {
                JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            } else null
        } catch (e: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }
}
