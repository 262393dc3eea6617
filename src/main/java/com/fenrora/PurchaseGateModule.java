/*
 * Lets JavaScript switch the purchase gate on or off and set its PIN by writing two keys to the
 * DefenrasPrefs shared preferences. The accessibility service calls notifyPurchaseDetected, which
 * hands the detection back to JavaScript as an onPurchaseDetected event. Both promise methods
 * resolve true once the edit is queued, and the static notify path does nothing until a module has
 * been constructed.
 */
package com.fenrora;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Turns the purchase gate of DefenrasAccessibilityService on and off, stores the PIN it requires,
 * and tells JavaScript when it detects a purchase.
 */
public class PurchaseGateModule extends ReactContextBaseJavaModule {

    /** DefenrasAccessibilityService reads both keys from this file. */
    private static final String PREFS_NAME = "DefenrasPrefs";

    /**
     * Static so notifyPurchaseDetected can reach a context. Until this module is constructed it
     * returns without doing anything.
     */
    private static ReactApplicationContext appContext;

    public PurchaseGateModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Each new instance overwrites the static field, so prefs() and the event go through the
        // context of the most recently constructed module.
        appContext = reactContext;
    }

    @Override
    public String getName() {
        return "PurchaseGateModule";
    }

    // Required by NativeEventEmitter
    @ReactMethod
    public void addListener(String eventName) { }

    @ReactMethod
    public void removeListeners(Integer count) { }

    @ReactMethod
    public void setEnabled(boolean enabled, Promise promise) {
        try {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background. The service therefore sees the new value immediately, and the promise
            // resolves without waiting for the disk write.
            prefs().edit().putBoolean("purchase_gate_enabled", enabled).apply();
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void setPin(String pin, Promise promise) {
        try {
            // The PIN is stored exactly as given, including an empty string;
            // AccessibilityServiceTest shows that an empty PIN leaves the gate inactive.
            prefs().edit().putString("security_pin", pin).apply();
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    public static void notifyPurchaseDetected(String appName) {
        // Without an active React instance there is no JavaScript to deliver to, so the event is
        // dropped rather than queued.
        if (appContext == null || !appContext.hasActiveReactInstance()) return;
        appContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("onPurchaseDetected", appName);
    }

    private SharedPreferences prefs() {
        return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
