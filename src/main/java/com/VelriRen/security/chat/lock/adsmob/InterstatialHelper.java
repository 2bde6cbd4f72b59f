/*
 * Keeps one repeating hourly alarm aimed at AppReceiver with KEYMAIN 1. When called with key 1, it
 * starts InterstatialMonitor for non-Premium users. HandleAddPesentTime records the minute an ad
 * came up, so the monitor can skip a second ad in that minute.
 */
package com.VelriRen.security.chat.lock.adsmob;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.VelriRen.security.chat.lock.AppParameters;
import com.VelriRen.security.chat.lock.reciver.AppReceiver;

public class InterstatialHelper {

    private static final String TAG = "InterstatialHelper";
    private static final long AD_ALARM_INTERVAL = AlarmManager.INTERVAL_HOUR;

    /**
     * Sets the repeating ad alarm once (an alarm already set is left as it is), and for key 1
     * (the alarm itself) starts the ad monitor unless the licence is Premium.
     */
    public static void doJop(Context context, int key) {
        AppParameters p = new AppParameters(context);

        Intent alarm = new Intent(context, AppReceiver.class);
        alarm.putExtra(AppReceiver.KEYMAIN, 1);
        // FLAG_NO_CREATE only looks up an existing PendingIntent, whose match ignores extras;
        // finding one is taken to mean the alarm is already set. FLAG_IMMUTABLE is required on
        // newer Android versions.
        if (PendingIntent.getBroadcast(context, 0, alarm, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) == null) {
            Log.d(TAG, "Setting the ad alarm");
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, alarm, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME does not wake the device, and inexact repeating lets the system
            // batch the alarm; the first run is one hour from now.
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AD_ALARM_INTERVAL, AD_ALARM_INTERVAL, pi);
        }

        // Either Premium marker stops the monitor: the mIsPremium flag, or a License string
        // containing Pre as written by the billing helper.
        if (key == 1 && !p.getBoolean("mIsPremium", false) && !p.getString("License").contains("Pre")) {
            context.startService(new Intent(context, InterstatialMonitor.class));
        }
    }

    // minute: the minute of the hour the ad screen came up
    public static void HandleAddPesentTime(Context context, int minute) {
        new AppParameters(context).setInt(minute, "AdPresentMinute");
    }

    public static void AdClickedHandler(Context context) {
        Log.d(TAG, "AdClickedHandler");
    }
}
