/*
 * Prints what each JavaScript call on AppBlockerModule and NotificationModule resolves its promise
 * with, on a device that has one system app and one user app installed. Nothing is asserted, so it
 * serves as a runnable example rather than a check.
 */
package com.fenrora;

import android.content.pm.ApplicationInfo;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: JavaScript's calls on the modules of DefenrasPackage, with what each returns.
 * Run it with: mvn -q test -Dtest=DefenrasExample
 */
@RunWith(RobolectricTestRunner.class)
public class DefenrasExample {

    @Test
    public void run() {
        // The device has two apps besides Defenras.
        AppBlockerModuleTest.install("com.google.android.youtube", "YouTube", ApplicationInfo.FLAG_SYSTEM, true);
        AppBlockerModuleTest.install("com.roblox.client", "Roblox", 0, true);

        JsSide js = new JsSide();
        AppBlockerModule appBlocker = js.module(AppBlockerModule.class);
        NotificationModule notifications = js.module(NotificationModule.class);
        // getInstalledApps needs the static mock of Arguments because it builds its result array
        // and maps through it. The mock is closed when the block ends.
        try (MockedStatic<Arguments> ignored = JsSide.javaOnlyArguments()) {
            System.out.println("AppBlockerModule.setBlockedApps([\"com.roblox.client\"]) -> "
                + JsSide.resolved(p -> appBlocker.setBlockedApps(JavaOnlyArray.of("com.roblox.client"), p)));
            System.out.println("AppBlockerModule.getInstalledApps() -> " + JsSide.resolved(appBlocker::getInstalledApps));
            System.out.println("NotificationModule.setEnabled(false) -> "
                + JsSide.resolved(p -> notifications.setEnabled(false, p)));
            // Reads back the value just written, so the last line shows false.
            System.out.println("NotificationModule.isEnabled() -> " + JsSide.resolved(notifications::isEnabled));
        }
    }
}
