/*
 * BroadcastReceiver that, for any broadcast it receives, logs the action, installs the app's
 * ExceptionHandler as the default uncaught-exception handler and calls
 * InterstatialHelper.doJop(context, 0). The test on the action only chooses which log lines are
 * written. Both branches end in the same doJop call.
 */
package com.VelriRen.security.chat.lock.adsmob;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.VelriRen.security.chat.lock.AppParameters;
import com.VelriRen.security.chat.lock.debugSystem.ExceptionHandler;

public class OneShotAlarmPACKAGE extends BroadcastReceiver {
    public final static String KEYMAIN = "keyTimer";
    AppParameters p;
    Context context;

    public OneShotAlarmPACKAGE() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("OneShotAlarm",
                "OneShotAlarm onReceive + intent action = "
                        + intent.getAction());
        this.context = context;
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(context));
        p = new AppParameters(context);
        // The match uses contains rather than equals, so any action string that includes one of
        // these three constants takes the first log branch.
        if (intent.getAction().contains(Intent.ACTION_USER_PRESENT) || intent.getAction().contains(Intent.ACTION_PACKAGE_REPLACED) || intent.getAction().contains(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            Log.d("OneShotAlarm", intent.getAction() + intent.getAction());
        } else {
            Log.d("OneShotAlarm",
                    "intent action = " + intent.getAction());
            Log.d("OneShotAlarm",
                    "i=  Boot reciver ___ Scheduaking Alarms");
        }
        InterstatialHelper.doJop(context, 0);


    }

}
