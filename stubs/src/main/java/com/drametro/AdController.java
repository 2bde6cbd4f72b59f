// Stand-in for the ad SDK's controller (not available from Maven Central; its ads come from a
// remote service). No ad is ever served: loadAd() reports onAdFailed() on the main looper.
package com.drametro;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AdController {

    private static final String TAG = "AdController";
    private String sectionId;
    private AdListener listener;

    public AdController(Context context, String sectionId, AdListener listener) {
        this.sectionId = sectionId;
        this.listener = listener;
    }

    public AdController(Context context, String sectionId) {
        this(context, sectionId, null);
    }

    public void loadAd() {
        AdLog.d(TAG, "loadAd " + sectionId + ": no ad service, ad failed");
        if (listener == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailed();
            }
        });
    }

    public void loadReEngagement() {
        AdLog.d(TAG, "loadReEngagement " + sectionId + ": no ad service, nothing to load");
    }
}
