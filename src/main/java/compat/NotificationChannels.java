package compat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;

/**
 * The notification channels that the chat service and worker post to (API 26+). Each create
 * method returns a new channel; the configure methods set its plain settings.
 */
public final class NotificationChannels {

    private NotificationChannels() {
    }

    public static NotificationChannel createChatChannel() {
        return new NotificationChannel("chat_channel", "Chat messages",
                NotificationManager.IMPORTANCE_HIGH);
    }

    public static void configureChatChannel(NotificationChannel channel) {
        channel.setDescription("New chat messages");
    }

    public static void configureChatChannelExtras(NotificationChannel channel) {
        channel.enableVibration(true);
        channel.enableLights(true);
        channel.setLightColor(Color.BLUE);
    }

    public static NotificationChannel createAlertsChannel() {
        return new NotificationChannel("alerts_channel", "Employee alerts",
                NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void configureAlertsChannel(NotificationChannel channel) {
        channel.setDescription("Alerts about employees");
    }

    public static void configureAlertsChannelExtras(NotificationChannel channel) {
        channel.enableVibration(true);
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
    }

    public static NotificationChannel createOngoingChannel() {
        return new NotificationChannel("zenlytics_ongoing", "Background service",
                NotificationManager.IMPORTANCE_MIN);
    }

    public static void configureOngoingChannel(NotificationChannel channel) {
        channel.setDescription("Shown while messages or location are monitored");
        channel.setShowBadge(false);
    }
}
