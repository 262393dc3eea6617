/*
 * Tests AppBlockerModule and NotificationModule as JavaScript calls them, through JsSide promises,
 * against Robolectric's package manager and secure settings. The other test classes share
 * install() to put apps on the simulated device, each with a label, flags and an optional launcher
 * activity.
 */
package com.fenrora;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppBlockerModuleTest {
    private Application app;
    private JsSide js;
    private AppBlockerModule module;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        js = new JsSide();
        module = js.module(AppBlockerModule.class);
    }

    /** Installs a package; with a launcher activity when launchable. */
    static void install(String packageName, String label, int flags, boolean launchable) {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = packageName;
        // The package manager returns nonLocalizedLabel as the app's label, and the module reports
        // that string as appName.
        info.nonLocalizedLabel = label;
        info.flags = flags;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = info;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo);
        // Without a launcher activity the package is installed but cannot be started from a
        // launcher, and getInstalledApps leaves it out.
        if (launchable) addLauncherActivity(packageName);
    }

    private static void addLauncherActivity(String packageName) {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers the component first and then attaches the MAIN/LAUNCHER filter that makes it
        // answer a launcher query.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void getInstalledAppsListsLaunchableAppsButOurOwn() {
        install("com.android.chrome", "Chrome", ApplicationInfo.FLAG_SYSTEM, true);
        install("com.whatsapp", "WhatsApp", 0, true);
        install("com.example.sync", "Sync Service", 0, false);
        // The app's own package is given a launcher activity too, so its absence from the result
        // shows it is excluded even though it is launchable.
        addLauncherActivity("com.fenrora");

        List<String> apps = new ArrayList<>();
        // getInstalledApps builds its result through Arguments, which needs React Native's native
        // library. The static mock answers with Java-only containers instead, and the try closes
        // the mock afterwards.
        try (MockedStatic<Arguments> ignored = JsSide.javaOnlyArguments()) {
            ReadableArray result = (ReadableArray) JsSide.resolved(module::getInstalledApps);
            for (int i = 0; i < result.size(); i++) {
                ReadableMap app = result.getMap(i);
                apps.add(app.getString("packageName") + " " + app.getString("appName") + " "
                    + app.getString("icon") + " " + app.getBoolean("isSystem"));
            }
        }
        // Sorted because the module's order is not part of what is asserted.
        apps.sort(null);
        // The system app is listed with isSystem true, while the package without a launcher and
        // the own package are missing.
        assertEquals(List.of("com.android.chrome Chrome \ud83c\udf10 true",
            "com.whatsapp WhatsApp \ud83d\udcac false"), apps);
    }

    @Test
    public void setBlockedAppsDropsEmptyEntriesAndReplacesTheList() {
        // The null and the empty string are dropped and the rest are kept in order, stored as a
        // JSON array string.
        JsSide.resolved(promise -> module.setBlockedApps(JavaOnlyArray.of("com.a", null, "", "com.b"), promise));
        assertEquals("[\"com.a\",\"com.b\"]", blockedApps());

        // A second call replaces the stored list rather than adding to it.
        JsSide.resolved(promise -> module.setBlockedApps(JavaOnlyArray.of("com.c"), promise));
        assertEquals("[\"com.c\"]", blockedApps());
    }

    private String blockedApps() {
        return app.getSharedPreferences("DefenrasPrefs", Context.MODE_PRIVATE).getString("blocked_apps_list", null);
    }

    @Test
    public void accessibilityIsEnabledOnlyWhenOurServiceIsNamed() {
        String key = Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES;
        // With the setting unset, the module resolves false.
        assertEquals(false, JsSide.resolved(module::isAccessibilityEnabled));

        Settings.Secure.putString(app.getContentResolver(), key, "com.other/com.other.Service");
        assertEquals(false, JsSide.resolved(module::isAccessibilityEnabled));

        // Enabled services form a colon-separated list of package/class names, so ours must be
        // found as one entry among others.
        Settings.Secure.putString(app.getContentResolver(), key,
            "com.other/com.other.Service:com.fenrora/com.fenrora.DefenrasAccessibilityService");
        assertEquals(true, JsSide.resolved(module::isAccessibilityEnabled));
    }

    @Test
    public void openAccessibilitySettingsStartsTheSettingsScreen() {
        assertEquals(true, JsSide.resolved(module::openAccessibilitySettings));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void notificationsAreOnUntilSetOff() {
        NotificationModule notifications = js.module(NotificationModule.class);
        // Notifications count as enabled before setEnabled has ever been called.
        assertEquals(true, JsSide.resolved(notifications::isEnabled));

        JsSide.resolved(promise -> notifications.setEnabled(false, promise));
        assertEquals(false, JsSide.resolved(notifications::isEnabled));
    }
}
