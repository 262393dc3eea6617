/*
 * Opens AppBlockedActivity as the accessibility service does, with or without the blocked_package
 * extra. The tests check the text it shows, and that both the Go Home button and the back key open
 * the home screen and finish the activity.
 */
package com.fenrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppBlockedActivityTest {

    private static Activity open(String blockedPackage) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppBlockedActivity.class);
        if (blockedPackage != null) intent.putExtra("blocked_package", blockedPackage);
        // setup() drives the activity through create, start and resume, so its views exist before
        // they are searched.
        return Robolectric.buildActivity(AppBlockedActivity.class, intent).setup().get();
    }

    private static View withText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches case-insensitive substrings, so the filter keeps only views
        // whose whole text is exactly the wanted string. A match that isn't a TextView would fail
        // the cast.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.stream().filter(v -> text.contentEquals(((TextView) v).getText())).findFirst().orElse(null);
    }

    private static void assertWentHome(Activity activity) {
        // Home is an ACTION_MAIN intent with the HOME category, which opens the launcher instead
        // of returning to the blocked app.
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void namesTheBlockedAppAndGoHomeOpensTheLauncher() {
        AppBlockerModuleTest.install("com.example.game", "Space Game", 0, true);
        Activity activity = open("com.example.game");
        assertNotNull(withText(activity, "App Blocked"));
        // The message names the app by the label install() gave it.
        assertNotNull(withText(activity, "Space Game is blocked by Defenras"));

        withText(activity, "Go Home").performClick();
        assertWentHome(activity);
    }

    @Test
    public void withoutTheExtraItSaysThisAppAndBackOpensTheLauncher() {
        Activity activity = open(null);
        assertNotNull(withText(activity, "This app is blocked by Defenras"));

        activity.onBackPressed();
        assertWentHome(activity);
    }
}
