/*
 * Hands React Native the five native modules JavaScript can call, all built on one application
 * context, and no view managers. MainApplication registers it beside the core package, and JsSide
 * calls createNativeModules directly to get the modules its tests drive.
 */
package com.fenrora;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers Defenras' native modules with React Native. It has no view managers.
 */
public class DefenrasPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Every call builds new instances. PurchaseGateModule and VpnModule keep their context in
        // static fields, so their static event methods use the context of the most recent call.
        return Arrays.asList(
            new AppBlockerModule(reactContext),
            new BlockNotificationModule(reactContext),
            new NotificationModule(reactContext),
            new VpnModule(reactContext),
            new PurchaseGateModule(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
