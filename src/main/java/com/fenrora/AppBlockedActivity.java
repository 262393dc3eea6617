package com.fenrora;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

// Screen telling the user that an app is blocked

public class AppBlockedActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get which app was blocked
        String blockedPackage = getIntent().getStringExtra("blocked_package");
        // With no "blocked_package" extra the screen shows the generic "This app" instead of
        // looking up a package name.
        String appName = blockedPackage != null ? getAppName(blockedPackage) : "This app";

        // Build UI programmatically (no XML needed)
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(android.view.Gravity.CENTER);
        root.setBackgroundColor(Color.parseColor("#0B1120"));
        // Padding and margins on this screen are raw pixels, not dp, so their visual size changes
        // with screen density. Text sizes are in sp.
        root.setPadding(60, 60, 60, 60);

        // Shield icon
        TextView shield = new TextView(this);
        shield.setText("\ud83d\udee1\ufe0f");
        shield.setTextSize(64);
        shield.setGravity(android.view.Gravity.CENTER);
        root.addView(shield);

        // Title
        TextView title = new TextView(this);
        title.setText("App Blocked");
        title.setTextSize(28);
        title.setTextColor(Color.parseColor("#EF4444"));
        title.setGravity(android.view.Gravity.CENTER);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        titleParams.topMargin = 40;
        title.setLayoutParams(titleParams);
        root.addView(title);

        // App name
        TextView appText = new TextView(this);
        appText.setText(appName + " is blocked by Defenras");
        appText.setTextSize(16);
        appText.setTextColor(Color.parseColor("#94A3B8"));
        appText.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams appParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        appParams.topMargin = 16;
        appText.setLayoutParams(appParams);
        root.addView(appText);

        // Message
        TextView msg = new TextView(this);
        msg.setText("This app has been restricted by your parent or guardian to keep you safe online.");
        msg.setTextSize(14);
        msg.setTextColor(Color.parseColor("#64748B"));
        msg.setGravity(android.view.Gravity.CENTER);
        msg.setLineSpacing(6, 1.0f);
        LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        msgParams.topMargin = 24;
        msg.setLayoutParams(msgParams);
        root.addView(msg);

        // Go Home button
        TextView goHome = new TextView(this);
        goHome.setText("Go Home");
        goHome.setTextSize(16);
        goHome.setTextColor(Color.WHITE);
        goHome.setGravity(android.view.Gravity.CENTER);
        goHome.setTypeface(null, android.graphics.Typeface.BOLD);
        goHome.setBackgroundColor(Color.parseColor("#10B981"));
        goHome.setPadding(60, 36, 60, 36);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        btnParams.topMargin = 60;
        goHome.setLayoutParams(btnParams);
        goHome.setOnClickListener(v -> goToHome());
        root.addView(goHome);

        // Footer
        TextView footer = new TextView(this);
        footer.setText("\ud83d\udee1\ufe0f Defenras \u2014 Keeping families safe");
        footer.setTextSize(11);
        footer.setTextColor(Color.parseColor("#475569"));
        footer.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        footerParams.topMargin = 60;
        footer.setLayoutParams(footerParams);
        root.addView(footer);

        // The content view is set only after every child has been added.
        setContentView(root);
    }

    /**
     * Never throws. Any lookup failure, such as a package that is not installed, falls back to
     * showing the raw package name.
     */
    private String getAppName(String packageName) {
        try {
            return getPackageManager().getApplicationLabel(
                getPackageManager().getApplicationInfo(packageName, 0)
            ).toString();
        } catch (Exception e) {
            return packageName;
        }
    }

    /**
     * Hands control to the launcher in its own task, then finishes this screen so it does not stay
     * on the back stack.
     */
    private void goToHome() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
        finish();
    }

    /**
     * The default back action would only finish this screen and reveal whatever is behind it,
     * which may be the blocked app. Back goes to the launcher instead.
     */
    @Override
    public void onBackPressed() {
        goToHome();
    }
}
