package com.fenrora;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.List;

import org.json.JSONArray;

// ============================================================
// REACT NATIVE MODULE — Bridge to JavaScript
//    Provides methods to:
//    - Get installed apps list
//    - Set blocked apps
//    - Check if accessibility is enabled
//    - Open accessibility settings
// ============================================================

public class AppBlockerModule extends ReactContextBaseJavaModule {

    private static final String TAG = "AppBlockerModule";
    /**
     * The blocked list lives in this preferences file under this key as a JSON array string.
     * Anything reading it must use the same names and parse it as JSON.
     */
    private static final String PREFS_NAME = "DefenrasPrefs";
    private static final String KEY_BLOCKED_APPS = "blocked_apps_list";

    public AppBlockerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this exact name.
        return "AppBlockerModule";
    }

    /**
     * Get a list of all launchable installed apps (excluding this app)
     * Returns: [{packageName, appName, icon (emoji), isSystem}]
     */
    @ReactMethod
    public void getInstalledApps(Promise promise) {
        try {
            Context context = getReactApplicationContext();
            PackageManager pm = context.getPackageManager();

            List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            WritableArray result = Arguments.createArray();

            for (ApplicationInfo app : apps) {
                // Only include apps with a launcher intent (user-visible apps)
                if (pm.getLaunchIntentForPackage(app.packageName) == null) continue;

                // Skip our own app
                if (app.packageName.equals("com.fenrora")) continue;

                String appName;
                try {
                    appName = pm.getApplicationLabel(app).toString();
                } catch (Exception e) {
                    appName = app.packageName;
                }

                WritableMap appMap = Arguments.createMap();
                appMap.putString("packageName", app.packageName);
                appMap.putString("appName", appName);
                appMap.putString("icon", getAppIcon(app.packageName));
                // The result is true for any app carrying the system flag, including preinstalled
                // apps that have since been updated.
                appMap.putBoolean("isSystem", (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0);

                result.pushMap(appMap);
            }

            promise.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Failed to get installed apps", e);
            promise.reject("ERROR", e.getMessage());
        }
    }

    /**
     * Set the list of blocked packages
     */
    @ReactMethod
    public void setBlockedApps(ReadableArray packageNames, Promise promise) {
        try {
            JSONArray jsonArray = new JSONArray();
            // Null and empty entries are dropped. Duplicates are kept as given. The stored list
            // replaces the previous one rather than merging with it, so an empty array stores "[]"
            // and unblocks everything.
            for (int i = 0; i < packageNames.size(); i++) {
                String pkg = packageNames.getString(i);
                if (pkg != null && !pkg.isEmpty()) {
                    jsonArray.put(pkg);
                }
            }

            Context context = getReactApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // apply() writes to disk asynchronously, so the promise resolves before the write
            // finishes. Reads of the same preferences in this process see the new value at once.
            prefs.edit().putString(KEY_BLOCKED_APPS, jsonArray.toString()).apply();

            Log.i(TAG, "Blocked apps updated: " + jsonArray.length() + " apps");
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    /**
     * Check if accessibility service is enabled
     */
    @ReactMethod
    public void isAccessibilityEnabled(Promise promise) {
        try {
            Context context = getReactApplicationContext();

            String enabledServices = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            );

            // The setting is a colon-separated list of "package/class" names, or null when nothing
            // is enabled. This is a substring test, so the string must match the service's package
            // and full class name exactly.
            boolean isEnabled = !TextUtils.isEmpty(enabledServices) &&
                enabledServices.contains("com.fenrora/com.fenrora.DefenrasAccessibilityService");

            promise.resolve(isEnabled);
        } catch (Exception e) {
            // Errors resolve to false instead of rejecting, so JavaScript always receives a
            // boolean.
            promise.resolve(false);
        }
    }

    /**
     * Open accessibility settings
     */
    @ReactMethod
    public void openAccessibilitySettings(Promise promise) {
        try {
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            // Starting from the application context rather than an activity requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getReactApplicationContext().startActivity(intent);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    /**
     * Pick an emoji standing in for the app icon, based on the package name
     */
    private String getAppIcon(String pkg) {
        if (pkg.contains("chrome")) return "\ud83c\udf10";
        if (pkg.contains("youtube")) return "\ud83d\udcfa";
        if (pkg.contains("instagram")) return "\ud83d\udcf7";
        if (pkg.contains("tiktok") || pkg.contains("musically")) return "\ud83c\udfb5";
        if (pkg.contains("snapchat")) return "\ud83d\udc7b";
        if (pkg.contains("facebook")) return "\ud83d\udc64";
        if (pkg.contains("twitter")) return "\ud83d\udc26";
        if (pkg.contains("reddit")) return "\ud83d\udd34";
        if (pkg.contains("discord")) return "\ud83c\udfae";
        if (pkg.contains("whatsapp")) return "\ud83d\udcac";
        if (pkg.contains("telegram")) return "\u2708\ufe0f";
        if (pkg.contains("spotify")) return "\ud83c\udfa7";
        if (pkg.contains("netflix")) return "\ud83c\udfac";
        if (pkg.contains("roblox")) return "\ud83c\udfb2";
        if (pkg.contains("minecraft")) return "\u26cf\ufe0f";
        if (pkg.contains("camera")) return "\ud83d\udcf8";
        if (pkg.contains("phone") || pkg.contains("dialer")) return "\ud83d\udcde";
        if (pkg.contains("message") || pkg.contains("sms")) return "\ud83d\udcac";
        if (pkg.contains("photos") || pkg.contains("gallery")) return "\ud83d\uddbc\ufe0f";
        if (pkg.contains("maps")) return "\ud83d\uddfa\ufe0f";
        if (pkg.contains("gmail") || pkg.contains("email")) return "\ud83d\udce7";
        if (pkg.contains("calendar")) return "\ud83d\udcc5";
        if (pkg.contains("calculator")) return "\ud83e\uddee";
        if (pkg.contains("store") || pkg.contains("vending")) return "\ud83c\udfea";
        if (pkg.contains("settings")) return "\u2699\ufe0f";
        return "\ud83d\udcf1";
    }

    // =====================================================
    // Event emitter support
    // =====================================================
    @ReactMethod
    public void addListener(String eventName) {
        // Required for RN EventEmitter
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        // Required for RN EventEmitter
    }
}
