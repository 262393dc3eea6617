/*
 * Bridges JavaScript to DefenrasVpnService. startVpn and stopVpn start the service with intents
 * and record whether the VPN should be running. The block lists and counters pass straight through
 * to the service's static members. The service reports back through the static notify methods as
 * onDomainBlocked and onVpnStopped events. The vpn_active flag lives in defenras_prefs, a
 * different file from the DefenrasPrefs file the other modules use.
 */
package com.fenrora;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashSet;
import java.util.Set;

/**
 * JavaScript control of DefenrasVpnService, and its events back to JavaScript.
 */
public class VpnModule extends ReactContextBaseJavaModule {

    /**
     * BootReceiver reads vpn_active from this file to restart the VPN after a reboot.
     */
    private static final String PREFS_NAME = "defenras_prefs";
    private static final String KEY_VPN_ACTIVE = "vpn_active";

    /**
     * Static so the static notify methods can reach a context. Until this module is constructed
     * they return without doing anything.
     */
    private static ReactApplicationContext appContext;

    public VpnModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Overwrites the static context each time a module is built, so the static emit and
        // setVpnActive use the newest one.
        appContext = reactContext;
    }

    @Override
    public String getName() {
        return "VpnModule";
    }

    // Required by NativeEventEmitter
    @ReactMethod
    public void addListener(String eventName) { }

    @ReactMethod
    public void removeListeners(Integer count) { }

    /**
     * Resolves false when the user must first grant VPN consent: the consent screen is started,
     * and JavaScript calls again once it is granted.
     */
    @ReactMethod
    public void startVpn(Promise promise) {
        try {
            // prepare returns null once the user has granted this app VPN consent; otherwise it
            // returns an intent for the system consent screen.
            Intent consent = VpnService.prepare(appContext);
            if (consent != null) {
                Activity activity = getCurrentActivity();
                if (activity != null) {
                    activity.startActivity(consent);
                } else {
                    // Android refuses to start an activity from a non-activity context unless it
                    // goes into a new task.
                    consent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(consent);
                }
                // Nothing is started and vpn_active is left unchanged; a later call that finds
                // consent granted takes the path below.
                promise.resolve(false);
                return;
            }
            // A foreground-service start obliges the service to promote itself to the foreground
            // shortly after it starts.
            appContext.startForegroundService(new Intent(appContext, DefenrasVpnService.class));
            // Recorded only after the start call returned without throwing, so a failed start
            // leaves the flag BootReceiver reads as it was.
            setVpnActive(true);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void stopVpn(Promise promise) {
        try {
            // Stops through a STOP action rather than stopService, so the running service handles
            // its own shutdown. VpnServiceTest shows that it then stops itself and emits
            // onVpnStopped.
            Intent stop = new Intent(appContext, DefenrasVpnService.class).setAction("STOP");
            appContext.startService(stop);
            // Cleared at once, so a reboot starts nothing even if the service has not yet finished
            // stopping.
            setVpnActive(false);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void setBlockedDomains(ReadableArray domains) {
        // Has no promise, so JavaScript gets no acknowledgement or error back from this call or
        // from setBlockedKeywords.
        DefenrasVpnService.setBlockedDomains(toSet(domains));
    }

    @ReactMethod
    public void setBlockedKeywords(ReadableArray keywords) {
        DefenrasVpnService.setBlockedKeywords(toSet(keywords));
    }

    @ReactMethod
    public void getBlockedCount(Promise promise) {
        promise.resolve(DefenrasVpnService.getBlockedCount());
    }

    @ReactMethod
    public void isRunning(Promise promise) {
        promise.resolve(DefenrasVpnService.isRunning());
    }

    public static void notifyDomainBlocked(String domain) {
        emit("onDomainBlocked", domain);
    }

    public static void notifyVpnStopped() {
        emit("onVpnStopped", null);
    }

    private static void emit(String eventName, Object data) {
        if (appContext == null || !appContext.hasActiveReactInstance()) return;
        appContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, data);
    }

    private static void setVpnActive(boolean active) {
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_VPN_ACTIVE, active).apply();
    }

    /**
     * Duplicate entries collapse into one and the array's order is lost; an empty array gives an
     * empty set.
     */
    private static Set<String> toSet(ReadableArray array) {
        Set<String> set = new HashSet<>();
        for (int i = 0; i < array.size(); i++) {
            set.add(array.getString(i));
        }
        return set;
    }
}
