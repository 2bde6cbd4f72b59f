/*
 * Handles broadcasts that reach the app: an intent with no action is read as an alarm carrying an
 * int extra, boot completion and user-present both restart MonitorService, and time or time zone
 * changes are ignored. Each branch then falls through to a single call that passes the context and
 * the extracted value to InterstatialHelper.doJop.
 */
package com.VelriRen.security.chat.lock.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.VelriRen.security.chat.lock.AppParameters;
import com.VelriRen.security.chat.lock.adsmob.InterstatialHelper;
import com.VelriRen.security.chat.lock.services.MonitorService;

import java.util.ArrayList;

public class AppReceiver extends BroadcastReceiver {

    /**
     * Extra key from which an action-less alarm intent supplies its int value.
     */
    public static final String KEYMAIN = "ChatReceiverKey";
    public static final String TAG = "ChatReceiver";
    Context context;
    AppParameters p;
    ArrayList<String> prayerTimes;
    ArrayList<Integer> prayerTimesSeconds;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "OneShotAlarm onReceive + intent action = " + intent.getAction());
        this.context = context;

        p = new AppParameters(context);

        // Stays -1 for every action except the action-less alarm case, so doJop receives -1 after
        // boot, unlock or time changes.
        int i = -1;

        if (intent.getAction() == null) {
            Log.d(TAG, "intent action = NULL");

            if (intent != null)
                i = intent.getExtras().getInt(KEYMAIN);

            Log.d("OneShotAlarm", "Alarm intent i = " + i);

        } else if (intent.getAction().contains("android.intent.action.TIME_SET") || intent.getAction().contains("android.intent.action.TIMEZONE_CHANGED")) {
            // nothing to do on time or time zone changes
        } else if (intent.getAction().contains("android.intent.action.BOOT_COMPLETED")) {
            // restart monitor

            context.stopService(new Intent(context, MonitorService.class));

            // Stopping before starting makes the service pass through onDestroy and onCreate
            // again, so it reloads its package table, rather than only receiving another
            // onStartCommand.
            context.startService(new Intent(context, MonitorService.class));

        } else if (intent.getAction().contains("android.intent.action.USER_PRESENT")) {

           context.stopService(new Intent(context, MonitorService.class));

            context.startService(new Intent(context, MonitorService.class));
        }

        InterstatialHelper.doJop(context, i);

    }


}
