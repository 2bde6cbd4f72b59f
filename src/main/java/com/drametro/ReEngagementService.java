/*
 * Handles each start command by reading a session id from the intent extras, setting a boolean
 * flag in private shared preferences, and asking an AdController built on the application context
 * to run loadReEngagement. AdWakeLock is released on every path, including a null intent or an
 * exception.
 */
package com.drametro;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

public class ReEngagementService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStartIntent(intent);
        stopSelf(startId); // the work is done: a stopped service is not restarted
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void handleStartIntent(Intent intent) {
        // A null intent, which Android delivers when a sticky service is restarted, carries no
        // work, but the wake lock must still be released.
        if (intent == null) {
            AdWakeLock.release();
            return;
        }
        try {
            Bundle bundle = intent.getExtras();
            String sessionId = bundle.getString(AdEncryption.decode(""));
            AdLog.d("", AdEncryption.decode("") + sessionId);

            SharedPreferences preferences = getApplicationContext().getSharedPreferences(AdEncryption.decode(""), MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(AdEncryption.decode(""), true);
            AdUtils.apply(editor);

            AdController controller = new AdController(ReEngagementService.this.getApplicationContext(), sessionId);
            controller.loadReEngagement();
        }
        catch(Exception e) {}
        finally {
            AdWakeLock.release();
        }
    }
}
