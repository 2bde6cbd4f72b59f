// Stand-in for the AppFireworks ad SDK (not available from Maven Central; its ads come from a
// remote service). No ad is ever served: every session reports onModuleFailed().
package com.appfireworks.android.track;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.appfireworks.android.listener.AppModuleListener;

public class AppTracker {

    private static final String TAG = "AppTracker";

    public static void startSession(Context context, String appId, final AppModuleListener listener) {
        Log.d(TAG, "startSession " + appId + ": no ad service, module failed");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onModuleFailed();
            }
        });
    }
}
