/*
 * Posts Android system notifications when a domain or an app is blocked, and stores the user's
 * on/off switch for them under "notifications_enabled" in the "DefenrasPrefs" shared preferences.
 * The constructor saves the React context in a static field and creates the channel, so the static
 * methods can post or read preferences only after a module instance exists. The VPN service calls
 * areNotificationsEnabled before notifyDomainBlocked, while JavaScript writes the switch with
 * setEnabled and reads it with isEnabled. Both notify methods draw IDs from one shared rolling
 * counter.
 */
package com.fenrora;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class NotificationModule extends ReactContextBaseJavaModule {

    private static final String TAG = "NotificationModule";
    /**
     * Block alerts use this channel at default importance, apart from the VPN's low-importance
     * "defenras_vpn" status channel.
     */
    private static final String CHANNEL_ID = "defenras_blocks";
    private static final String CHANNEL_NAME = "Blocked Content";
    
    /**
     * Static so the VPN service can post without holding a module reference; null until a module
     * is constructed, and replaced by each later construction.
     */
    private static ReactApplicationContext appContext;
    /**
     * A new ID per alert keeps each block as its own entry instead of replacing the last one.
     */
    private static int notificationId = 100;

    public NotificationModule(ReactApplicationContext context) {
        super(context);
        appContext = context;
        createNotificationChannel();
    }

    @Override
    public String getName() {
        return "NotificationModule";
    }

    // Required by NativeEventEmitter
    @ReactMethod
    public void addListener(String eventName) { }

    @ReactMethod
    public void removeListeners(Integer count) { }

    /**
     * Create the notification channel for Android 8.0+
     */
    private void createNotificationChannel() {
        try {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription("Notifications when Defenras blocks harmful content");
            
            NotificationManager nm = appContext.getSystemService(NotificationManager.class);
            // Creating a channel whose ID already exists leaves it in place apart from name and
            // description updates, so repeated construction is harmless.
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to create notification channel", e);
        }
    }

    /**
     * Show a system notification when a domain is blocked.
     */
    public static void notifyDomainBlocked(String domain) {
        // Before any module exists the block still happens, just without an alert.
        if (appContext == null) return;
        
        try {
            NotificationManager nm = appContext.getSystemService(NotificationManager.class);
            if (nm == null) return;

            String title = "🛡️ Site Blocked";
            String body = domain + " was blocked by Defenras";

            Notification notification = new Notification.Builder(appContext, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setAutoCancel(true)
                .build();

            // Post-increment posts with the current value, then advances the counter for the next
            // alert.
            nm.notify(notificationId++, notification);
            
            // Reset ID if it gets too high
            if (notificationId > 10000) {
                // Example: ID 10000 is posted, the counter becomes 10001 and resets to 100, so IDs
                // stay within 100 to 10000 and old entries get reused after a wrap.
                notificationId = 100;
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to show block notification", e);
        }
    }

    /**
     * Show a notification when an app is blocked.
     */
    public static void notifyAppBlocked(String appName) {
        if (appContext == null) return;
        
        try {
            NotificationManager nm = appContext.getSystemService(NotificationManager.class);
            if (nm == null) return;

            String title = "🚫 App Blocked";
            String body = appName + " was blocked by Defenras";

            Notification notification = new Notification.Builder(appContext, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setAutoCancel(true)
                .build();

            nm.notify(notificationId++, notification);
            
            if (notificationId > 10000) {
                notificationId = 100;
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to show app block notification", e);
        }
    }

    /**
     * Control whether notifications are enabled.
     */
    @ReactMethod
    public void setEnabled(boolean enabled, Promise promise) {
        try {
            android.content.SharedPreferences prefs =
                appContext.getSharedPreferences("DefenrasPrefs", android.content.Context.MODE_PRIVATE);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so areNotificationsEnabled sees the change immediately.
            prefs.edit().putBoolean("notifications_enabled", enabled).apply();
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void isEnabled(Promise promise) {
        try {
            android.content.SharedPreferences prefs =
                appContext.getSharedPreferences("DefenrasPrefs", android.content.Context.MODE_PRIVATE);
            // Missing key means enabled: notifications stay on until the user turns them off.
            boolean enabled = prefs.getBoolean("notifications_enabled", true);
            promise.resolve(enabled);
        } catch (Exception e) {
            // A read failure reports the default of enabled rather than rejecting the promise.
            promise.resolve(true);
        }
    }

    public static boolean areNotificationsEnabled() {
        // Reports enabled without a context; notifyDomainBlocked then returns early on its own
        // null check.
        if (appContext == null) return true;
        
        android.content.SharedPreferences prefs =
            appContext.getSharedPreferences("DefenrasPrefs", android.content.Context.MODE_PRIVATE);
        return prefs.getBoolean("notifications_enabled", true);
    }
}
