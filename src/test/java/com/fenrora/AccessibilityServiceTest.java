/*
 * Exercises DefenrasAccessibilityService end to end on Robolectric. Each test configures it only
 * through the modules JsSide exposes and feeds it synthetic accessibility events. Results are read
 * from started activities, posted notifications and the events JsSide records. waitSeconds
 * advances time to probe the service's throttling windows, and showScreen fakes a window's content
 * by giving the service a root node with chosen children.
 */
package com.fenrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.facebook.react.bridge.JavaOnlyArray;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The accessibility service as Android starts it, set up through the modules JS calls. Its
 * package is instrumented so that its System.currentTimeMillis() follows Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.fenrora")
public class AccessibilityServiceTest {
    private Application app;
    private JsSide js;
    private DefenrasAccessibilityService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SystemClock.setCurrentTimeMillis(1_765_000_000_000L); // a device's clock reads a real date
        // Built before the service connects, so the modules' static contexts point at this JsSide
        // and it receives every event the service triggers.
        js = new JsSide();
        service = Robolectric.setupService(DefenrasAccessibilityService.class);
        service.onServiceConnected();
    }

    private void show(String packageName, int eventType) {
        AccessibilityEvent event = new AccessibilityEvent(eventType);
        event.setPackageName(packageName);
        service.onAccessibilityEvent(event);
    }

    /** Titles and texts of the notifications posted so far. */
    private List<String> notifications() {
        // Title and text are joined as "title: text", so each expected string in the assertions
        // carries both parts.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
            .map(n -> n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT))
            .collect(Collectors.toList());
    }

    private static void waitSeconds(int seconds) {
        // Advances Robolectric's clock by the given seconds and runs the main-looper tasks that
        // fall due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void blockGame() {
        // The label given here is the name the block notification shows, and the launcher activity
        // makes the package launchable.
        AppBlockerModuleTest.install("com.example.game", "Space Game", 0, true);
        // Goes through AppBlockerModule exactly as JavaScript would, so the list is stored where
        // the service reads it.
        JsSide.resolved(p -> js.module(AppBlockerModule.class).setBlockedApps(JavaOnlyArray.of("com.example.game"), p));
    }

    @Test
    public void blockedAppOpensTheBlockScreenAndNotifiesOnceIn2Seconds() {
        blockGame();
        show("com.example.game", AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, AppBlockedActivity.class), screen.getComponent());
        assertEquals("com.example.game", screen.getStringExtra("blocked_package"));
        assertEquals(List.of("\ud83d\udeab App Blocked: Space Game was blocked by Defenras"), notifications());

        // One second after the first event, the same window neither reopens the block screen nor
        // posts a second notification. Two seconds after it, the screen opens again.
        waitSeconds(1);
        show("com.example.game", AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, notifications().size());

        waitSeconds(1);
        show("com.example.game", AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        assertEquals(AppBlockedActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withNotificationsOffTheScreenStillOpens() {
        blockGame();
        JsSide.resolved(p -> js.module(NotificationModule.class).setEnabled(false, p));
        show("com.example.game", AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        assertEquals(AppBlockedActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(List.of(), notifications());
    }

    private void gate(boolean enabled, String pin) {
        PurchaseGateModule module = js.module(PurchaseGateModule.class);
        JsSide.resolved(p -> module.setEnabled(enabled, p));
        // Both values are rewritten on every call, so a later gate(...) fully replaces an earlier
        // one.
        JsSide.resolved(p -> module.setPin(pin, p));
    }

    private static AccessibilityNodeInfo node(String className, String text) {
        AccessibilityNodeInfo node = new AccessibilityNodeInfo();
        node.setClassName(className);
        node.setText(text);
        return node;
    }

    private void showScreen(String packageName, AccessibilityNodeInfo... nodes) {
        AccessibilityNodeInfo root = new AccessibilityNodeInfo();
        // The given nodes become direct children of a fresh root, which the service gets as the
        // active window's root before the state-change event arrives.
        for (AccessibilityNodeInfo node : nodes) shadowOf(root).addChild(node);
        shadowOf(service).setRootInActiveWindow(root);
        show(packageName, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
    }

    private void showScreen(String packageName, String buttonText) {
        AccessibilityNodeInfo button = node("android.widget.Button", buttonText);
        button.setClickable(true);
        showScreen(packageName, button);
    }

    @Test
    public void purchaseGateReportsPurchaseAppsAndBuyButtonsOncePer5Seconds() {
        AppBlockerModuleTest.install("com.roblox.client", "Roblox", 0, true);
        gate(true, "1234");
        // A content change in an installed purchase app is enough, with no root node, and the
        // event carries the app's label rather than its package name.
        show("com.roblox.client", AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        assertEquals(List.of("onPurchaseDetected=Roblox"), js.events);

        // Four seconds later, a buy button in another package is still inside the 5-second window
        // and reports nothing.
        waitSeconds(4);
        showScreen("com.example.shop", "Buy now");
        assertEquals(1, js.events.size());

        // At exactly five seconds the window has passed, yet neither a "Read more" button nor a
        // screen that mentions coins in a text view and an editable field counts as a purchase.
        waitSeconds(1);
        showScreen("com.example.shop", "Read more");
        AccessibilityNodeInfo field = node("android.widget.EditText", "free coins");
        field.setEditable(true);
        field.setClickable(true);
        field.setFocusable(true);
        showScreen("com.example.shop", node("android.widget.TextView", "Earn coins by reading"), field);
        assertEquals(1, js.events.size());
        // The next buy button, still at five seconds, is reported. This package is not installed
        // in the test, so its package name is the reported name.
        showScreen("com.example.shop", "Buy now");
        assertEquals("onPurchaseDetected=com.example.shop", js.events.get(1));
    }

    @Test
    public void purchaseGateNeedsToBeOnAndToHaveAPin() {
        // Neither a switched-off gate with a PIN nor a switched-on gate with an empty PIN produces
        // any event for the same package.
        gate(false, "1234");
        show("com.roblox.client", AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        gate(true, "");
        show("com.roblox.client", AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        assertEquals(List.of(), js.events);
    }
}
