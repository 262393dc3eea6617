/*
 * Posts user-visible notifications about blocked websites and apps on a single notification
 * channel, for native code that has no React instance at hand. The React Native bridge constructs
 * the module, which stores its context in a static field and creates the channel. The two static
 * notify methods then use that stored context, so they do nothing until the module has been
 * constructed once. Both methods build the same kind of notification and share one static ID
 * counter.
 */
package com.fenrora;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * BlockNotificationModule — posts system notifications when Defenras
 * blocks a website or an app.
 */
public class BlockNotificationModule extends ReactContextBaseJavaModule {

    private static final String TAG = "BlockNotification";
    private static final String CHANNEL_ID = "defenras_blocks";
    /**
     * Next notification ID, shared by both notify methods. Each post uses the current value and
     * then increments it, and the value resets to 100 once it passes 200, so IDs 100 to 200 (101
     * of them) cycle. When an ID is reused, the new post replaces any older notification still
     * shown under that ID.
     */
    private static int notificationId = 100;
    /**
     * Held statically so the notify methods can be called from other components without a module
     * reference. Each new module instance overwrites the context stored by an earlier one.
     */
    private static ReactApplicationContext appContext;

    public BlockNotificationModule(ReactApplicationContext reactContext) {
        super(reactContext);
        appContext = reactContext;
        createChannel(reactContext);
    }

    @Override
    public String getName() {
        return "BlockNotificationModule";
    }

    private void createChannel(Context ctx) {
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Blocked Threats",
            NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription("Notifications when Defenras blocks a website or app");
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Posts on CHANNEL_ID need this channel to exist. Re-creating a channel with the same ID
        // on every construction is allowed, and it keeps an existing channel's user-chosen
        // importance.
        if (nm != null) nm.createNotificationChannel(channel);
    }

    /**
     * Sends a notification that a domain was blocked.
     */
    public static void notifyBlocked(String domain) {
        // Returns silently before the bridge has constructed the module. Any failure while
        // building or posting is only logged, so callers never see an exception.
        if (appContext == null) return;
        try {
            NotificationManager nm = appContext.getSystemService(NotificationManager.class);
            if (nm == null) return;

            Notification notif = new Notification.Builder(appContext, CHANNEL_ID)
                .setContentTitle("🛡️ Threat Blocked")
                .setContentText("Defenras blocked: " + domain)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setAutoCancel(true)
                .build();

            nm.notify(notificationId++, notif);
            if (notificationId > 200) notificationId = 100; // wrap IDs back into the 100–200 range
        } catch (Exception e) {
            Log.w(TAG, "Failed to send block notification", e);
        }
    }

    /**
     * Called statically from DefenrasAccessibilityService to send an app-blocked notification.
     */
    public static void notifyAppBlocked(String appName) {
        if (appContext == null) return;
        try {
            NotificationManager nm = appContext.getSystemService(NotificationManager.class);
            if (nm == null) return;

            Notification notif = new Notification.Builder(appContext, CHANNEL_ID)
                .setContentTitle("🚫 App Blocked")
                .setContentText("Defenras blocked: " + appName)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setAutoCancel(true)
                .build();

            nm.notify(notificationId++, notif);
            if (notificationId > 200) notificationId = 100;
        } catch (Exception e) {
            Log.w(TAG, "Failed to send app block notification", e);
        }
    }

    /**
     * These two bridge methods are empty. The JavaScript event emitter calls them when listeners
     * are added or removed, and this module sends no events.
     */
    @ReactMethod
    public void addListener(String eventName) {}

    @ReactMethod
    public void removeListeners(Integer count) {}
}
