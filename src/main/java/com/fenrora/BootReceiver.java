/*
 * Listens for the boot-completed broadcast and, when the stored vpn_active flag in defenras_prefs
 * is true, starts DefenrasVpnService as a foreground service, so protection resumes without the
 * user opening the app.
 */
package com.fenrora;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Restarts VPN protection after device reboot if it was previously active.
 */
public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "DefenrasBoot";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.i(TAG, "Device booted, checking if VPN should auto-start...");
            SharedPreferences prefs = context.getSharedPreferences("defenras_prefs", Context.MODE_PRIVATE);
            // Any other broadcast action is ignored. A missing flag reads as false, so nothing
            // starts before the flag has been saved.
            boolean wasActive = prefs.getBoolean("vpn_active", false);
            if (wasActive) {
                Log.i(TAG, "Auto-starting VPN protection after boot");
                Intent vpnIntent = new Intent(context, DefenrasVpnService.class);
                context.startForegroundService(vpnIntent);
            }
        }
    }
}
