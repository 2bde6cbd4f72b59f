/*
 * Watches which app is in the foreground on a timer and launches the Main_ activity when an
 * active, locked entry comes to the front. onCreate loads a table of AppLookUp entries from the
 * "pkges" preference, adds or removes the recents and device-admin entries, registers for screen
 * on and off, and builds the TimerTask, which onStartCommand then schedules. While the screen is
 * on, each tick reloads the table if settings changed, checks the top package against it and now
 * and then saves the table back. With the screen off and the keyguard up it stops itself, and
 * onDestroy writes the table out. The table and screenOn are shared between the timer thread and
 * the main thread.
 */
package com.VelriRen.security.chat.lock.services;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.VelriRen.security.chat.lock.AppParameters;
import com.VelriRen.security.chat.lock.Constatns;
import com.VelriRen.security.chat.lock.activities.Main_;
import com.VelriRen.security.chat.lock.model.AppLookUp;
import com.VelriRen.security.chat.lock.reciver.MyDeviceAdminReceiver;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MonitorService extends Service {


    private String TAG = "MonitorService";
    Timer timer;
    TimerTask task;

    ActivityManager am;
    AppParameters p;

    /**
     * Watched packages or activities; each entry's verifiedTIme is the epoch millisecond until
     * which it counts as unlocked, and 0 or any past time means it must be authorized again.
     */
    ArrayList<AppLookUp> lstLookUpTimeTable;

    public enum LockState {
        IDLE, AUTHORIZING, AUTHORIZED
    }

    LockState state = LockState.IDLE;
    /**
     * Starts true and is changed only by the receiver below; it chooses between checking the top
     * app and the keyguard branch on each tick.
     */
    boolean screenOn = true;


    BroadcastReceiver broadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                // Screen ON'ed!
                Log.d("[BroadcastReceiverSERVICE]", "Screen ON");
                screenOn = true;

            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // Screen OFF'ed!
                Log.d("[BroadcastReceiverSERVICE]", "Screen OFF");
                screenOn = false;
            }

        }
    };


    @Override
    public void onCreate() {
        Log.d(TAG, "SERVISE Monitor created");
        p = new AppParameters(this);
        lstLookUpTimeTable = new ArrayList<>();
        getActivePackages();
        this.registerReceiver(broadcast, new IntentFilter(Intent.ACTION_SCREEN_ON));
        this.registerReceiver(broadcast, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        task = new TimerTask() {
            @Override
            public void run() {

                // An empty value in this preference stops the service here, in onStartCommand and
                // blocks the restart in onDestroy.
                if (p.getString("Pdf!ghI@ujN#").length() > 0) {
                    Log.d(TAG, "monitor is running every " + period + " ms");

                    if (screenOn) {
                        if (p.getBoolean("settingsUpdated", false)) {
                            Log.d(TAG, "SeTtInGsUpDaTeD");
                            // The flag is cleared before reloading, so each settings change causes
                            // one reload.
                            p.setBoolean(false, "settingsUpdated");
                            getActivePackages();

                        }

                        verifyTopPackageAuthorized();
                        saveState(false);

                    } else {
                        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                        boolean locked = km.inKeyguardRestrictedInputMode();

                        if (locked) {
                            Log.d(TAG, "<LOCKED>");

                            // method 1 never expires, so reset verification once the device locks
                            if (p.getInt("currentMethod", 0) == 1) {
                                // Zeroing verifiedTIme makes every active entry need authorizing
                                // again, since method 1's window would otherwise last for days.
                                for (int i = 0; i < lstLookUpTimeTable.size(); i++) {
                                    if (lstLookUpTimeTable.get(i).active)
                                        lstLookUpTimeTable.get(i).verifiedTIme = 0;
                                }
                            }

                            // onDestroy then saves the zeroed times, and because screenOn is false
                            // it does not start the service again.
                            MonitorService.this.stopSelf();
                        }
                    }

                } else {

                    MonitorService.this.stopSelf();

                }


            }
        };
        super.onCreate();
    }


    /**
     * When the saved JSON is empty the current list is kept, which on first creation is the empty
     * list from onCreate; the two helpers then add or drop the system entries.
     */
    private void getActivePackages() {

        if (p.getString("pkges").length() >= 1) {

            Gson g = new Gson();

            lstLookUpTimeTable = g.fromJson(p.getString("pkges"), new TypeToken<ArrayList<AppLookUp>>() {
            }.getType());
        }
        addOrRemoveRecentPackage();

        addOrRemoveDeviceAdminPackage();


    }

    private void addOrRemoveDeviceAdminPackage() {

        DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

        ComponentName mDeviceAdminSample = new ComponentName(this, MyDeviceAdminReceiver.class);

        if (mDPM.isAdminActive(mDeviceAdminSample)) {

            // Presence is tested in the saved JSON text, not in the in-memory list.
            if (!p.getString("pkges").contains("com.android.settings.DeviceAdminAdd")) {
                AppLookUp a = new AppLookUp(0, "com.android.settings.DeviceAdminAdd");
                a.active = true;
                lstLookUpTimeTable.add(a);
            }
        } else {

            for (int i = 0; i < lstLookUpTimeTable.size(); i++) {
                if (lstLookUpTimeTable.get(i).pkgName.compareTo("com.android.settings.DeviceAdminAdd") == 0) {
                    // Decrementing after remove keeps the index on the element that shifted into
                    // this slot, so consecutive matches are all removed.
                    lstLookUpTimeTable.remove(i--);
                }
            }
        }

    }

    private void addOrRemoveRecentPackage() {
        if (p.getBoolean("LockRecents", false)) {
            if (!p.getString("pkges").contains("com.android.systemui.recent.RecentsActivity")) {
                AppLookUp a = new AppLookUp(0, "com.android.systemui.recent.RecentsActivity");
                a.active = true;
                lstLookUpTimeTable.add(a);
            }
        } else {

            for (int i = 0; i < lstLookUpTimeTable.size(); i++) {
                if (lstLookUpTimeTable.get(i).pkgName.compareTo("com.android.systemui.recent.RecentsActivity") == 0) {
                    lstLookUpTimeTable.remove(i--);
                }
            }
        }
    }


    /**
     * Only the first active entry whose name equals the top package is handled. A still-valid
     * window is pushed forward, so it counts from the last tick the app was seen in front; an
     * expired one is granted by a matching authorizePKG preference, given a 10000 ms grace by the
     * NowRanking flag, or else sent to Main_.
     */
    private void verifyTopPackageAuthorized() {

        String topPackageOrActivity = getTopPackageOrActivity();

        for (int i = 0; i < lstLookUpTimeTable.size(); i++) {
            if (lstLookUpTimeTable.get(i).pkgName.compareTo(topPackageOrActivity) == 0 && lstLookUpTimeTable.get(i).active) {

                if (lstLookUpTimeTable.get(i).verifiedTIme > System.currentTimeMillis()) {

                    Log.d(TAG, "time added " + ((lstLookUpTimeTable.get(i).verifiedTIme) - (System.currentTimeMillis())));
                    lstLookUpTimeTable.get(i).verifiedTIme = System.currentTimeMillis() + getSafeTime();

                } else {
                    if (p.getString("authorizePKG").compareTo(lstLookUpTimeTable.get(i).pkgName) == 0) {
                        Log.d(TAG, "Unlocked");
                        lstLookUpTimeTable.get(i).verifiedTIme = System.currentTimeMillis() + getSafeTime();
                        // Clearing authorizePKG makes the grant apply once; after the window
                        // lapses the package must be authorized again.
                        p.setString("", "authorizePKG");
                    } else if (p.getBoolean("NowRanking", false)) {
                        lstLookUpTimeTable.get(i).verifiedTIme = System.currentTimeMillis() + 10000L;
                        // The flag is consumed, so the 10 second grace covers one expiry only.
                        p.setBoolean(false, "NowRanking");
                    } else {
                        // A service has no task of its own, so FLAG_ACTIVITY_NEW_TASK is needed;
                        // this launch repeats on each tick while the package stays in front
                        // unauthorized.
                        startActivity(new Intent(this, Main_.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .putExtra("authorizePKG",lstLookUpTimeTable.get(i).pkgName)
                                .putExtra("isAuthorizing",true));
                    }
                }

                break;
            }
        }

    }

    /**
     * Maps currentMethod 0 to 8 onto an unlock window in milliseconds; any other value gives 0, so
     * the window ends at once. Method 1 gives Integer.MAX_VALUE, 2147483647 ms or about 24.8 days,
     * which fits once added to the long current time.
     */
    private int getSafeTime() {
        int result = 0;
        switch (p.getInt("currentMethod", 0)) {

            case 0:
                result = Constatns.IMMEDIATE_AFTER_0_TIME;
                break;
            case 1:
                result = Integer.MAX_VALUE;
                break;
            case 2:
                result = Constatns.IMMEDIATE_AFTER_1_TIME;
                break;
            case 3:
                result = Constatns.IMMEDIATE_AFTER_2_TIME;
                break;
            case 4:
                result = Constatns.IMMEDIATE_AFTER_5_TIME;
                break;
            case 5:
                result = Constatns.IMMEDIATE_AFTER_10_TIME;
                break;
            case 6:
                result = Constatns.IMMEDIATE_AFTER_15_TIME;
                break;
            case 7:
                result = Constatns.IMMEDIATE_AFTER_30_TIME;
                break;
            case 8:
                result = Constatns.IMMEDIATE_AFTER_60_TIME;
                break;
        }
        return result;
    }


    private String getTopPackageOrActivity() {
        String result = "";
        // Above KITKAT_WATCH the package last moved to the front is used; earlier, the two system
        // activities are reported by class name to match their table entries.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
        {
            result = getTopPackageOrActivityLolipop();
        } else {

            if (am == null)
                am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // getRunningTasks(1) returns the most recent task first, so element 0 holds the
            // activity in front.
            ComponentName cn = am.getRunningTasks(1).get(0).topActivity;


            Log.d(TAG, "-->" + cn.getClassName());

            if (cn.getClassName().compareTo("com.android.systemui.recent.RecentsActivity") == 0
                    || cn.getClassName().compareTo("com.android.settings.DeviceAdminAdd") == 0)
                result = cn.getClassName();
            else
                result = cn.getPackageName();
        }

        return result;

    }

    /**
     * lastEventsQuery starts at 0, so the first query covers all retained events and later ones
     * only the span since the previous call; foregroundPackage keeps its last value when no new
     * foreground event arrives.
     */
    long lastEventsQuery = 0;
    String foregroundPackage = "";

    private String getTopPackageOrActivityLolipop() {
        Log.d(TAG, "Lollipop");

        // The running processes list only this app's own, so the foreground app is the last one
        // that the usage events (usage access granted in the system settings) moved to the front.
        long now = System.currentTimeMillis();
        UsageEvents events = ((UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE))
                .queryEvents(lastEventsQuery, now);
        lastEventsQuery = now;
        UsageEvents.Event event = new UsageEvents.Event();
        // The last MOVE_TO_FOREGROUND event in the span wins.
        while (events.getNextEvent(event))
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
                foregroundPackage = event.getPackageName();

        Log.d(TAG, "-->" + foregroundPackage);

        return foregroundPackage;

    }


    private int period;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Monitor started");

        if (p.getString("Pdf!ghI@ujN#").length() > 0) {

            period = Constatns.MONITOR_MAIN_PERIODIC_TIME;
            // Scheduling the same TimerTask a second time throws IllegalStateException, which the
            // catch below logs, leaving the first schedule running.
            if (timer == null) // a repeated start keeps the running timer
                timer = new Timer();

            try {
                // The first tick comes after 1000 ms, then one every period ms.
                timer.schedule(task, 1000, period);

            } catch (Exception e) {
                if (e != null)
                    Log.e(TAG, e.getMessage());
                else
                    Log.e(TAG, "Error in Timer");
            }


        } else {
            MonitorService.this.stopSelf();
        }


        // Returns the base Service default for a started service.
        return super.onStartCommand(intent, flags, startId);
    }

    int loopCount = 1;

    /**
     * Without must, writes happen only when loopCount reaches 5: starting from 1 the calls raise
     * it to 2, 3, 4, 5, so every fourth tick saves and resets it to 1.
     */
    void saveState(boolean must) {
        loopCount++;

        if (must) {
            Log.d(TAG, "saving current state");
            Gson g = new Gson();
            // An empty table is never written, so it cannot overwrite a saved non-empty list.
            if (lstLookUpTimeTable.size() > 0)
                p.setString(g.toJson(lstLookUpTimeTable), "pkges");

        } else {
            if (loopCount % 5 == 0) {
                loopCount = 1;
                Log.d(TAG, "saving current state");
                Gson g = new Gson();
                if (lstLookUpTimeTable.size() > 0)
                    p.setString(g.toJson(lstLookUpTimeTable), "pkges");
            }
        }
    }


    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Forces a write regardless of loopCount, so times changed since the last periodic save
        // persist.
        saveState(true);
        try {
            // If the timer was never created, timer.cancel throws and the catch keeps onDestroy
            // going to unregister the receiver.
            task.cancel();
            timer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }


        timer = null;

        this.unregisterReceiver(broadcast);

        // Destroyed while the screen is on with a lock key and a non-empty table, the service
        // starts itself again.
        if (screenOn && p.getString("Pdf!ghI@ujN#").length() > 0)
            if (lstLookUpTimeTable.size() > 0) {
                startService(new Intent(MonitorService.this, MonitorService.class));
            }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started with startService; binding is not supported.
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
