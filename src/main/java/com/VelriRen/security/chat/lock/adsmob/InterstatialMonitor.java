/*
 * Runs once per start, decides whether to show the ad screen and then stops itself.
 */
package com.VelriRen.security.chat.lock.adsmob;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.VelriRen.security.chat.lock.AppParameters;

import java.util.Date;

/**
 * Opens the ad screen unless an ad already came up this minute, then stops.
 */
public class InterstatialMonitor extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppParameters p = new AppParameters(this);
        // Only the minute of the hour is compared, so an ad shown at 10:05 also blocks one at
        // 11:05; -1 means no ad has been recorded.
        if (p.getInt("AdPresentMinute", -1) != new Date().getMinutes()) {
            Intent ad = new Intent(this, InterstatialOther.class);
            // NEW_TASK is required to start an activity from a service context.
            ad.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(ad);
        }
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
