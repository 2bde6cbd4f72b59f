/*
 * Activity that shows one full-screen ad and then closes itself. Each time it resumes, it records
 * the current minute through InterstatialHelper, stops the InterstatialMonitor service, calls
 * InterstatialHelper.AdClickedHandler, starts an AppTracker session and loads an AdController ad.
 * It finishes when the ad fails, when the ad is closed, or when no ad has loaded 4 seconds after
 * the window gains focus. The ad listener and the delayed timeout share the adShown and
 * acquiringAd flags.
 */
package com.VelriRen.security.chat.lock.adsmob;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.VelriRen.security.chat.lock.R;
import com.VelriRen.security.chat.lock.debugSystem.ExceptionHandler;
import com.appfireworks.android.listener.AppModuleListener;
import com.appfireworks.android.track.AppTracker;
import com.drametro.AdController;
import com.drametro.AdListener;

import java.util.Date;

public class InterstatialOther extends Activity {
    Handler handler;
    boolean clickAlreadyTaken = false, keepScreenOn = false;
    public int retryCount;
    /**
     * adShown is set to true only in onAdLoaded, and the focus timeout reads it to decide whether
     * to give up. acquiringAd is reset to true on every resume and cleared when the timeout fires.
     */
    public boolean adShown, adLoaded, acquiringAd = true;
    private AdController interstitial, audioad;
    private Activity act = this;
    private String TAG = "InterstatialOther";

    public InterstatialOther() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the process-wide default handler, so an uncaught exception on any thread goes
        // to an ExceptionHandler bound to this activity.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        setContentView(R.layout.activity_interstatial);

        Log.d(TAG, "On Create  ");

        // The handler is created on the main thread, so the timeout runnables posted from
        // onWindowFocusChanged run there too.
        handler = new Handler();
    }

    private void initializeLeadBolt() {
        // loadDisplayAd runs right after the session starts and runs again if the module fails. A
        // failed session therefore builds a second AdController, which replaces the one held in
        // interstitial.
        AppTracker.startSession(this, MyConstants.LeadFireWorks, new AppModuleListener() {
            @Override
            public void onModuleLoaded() {

            }

            @Override
            public void onModuleFailed() {
                loadDisplayAd();

            }

            @Override
            public void onModuleClosed() {

            }

            @Override
            public void onModuleCached() {

            }

        });

        loadDisplayAd();

    }

    private void loadDisplayAd() {
        // The listener closes the activity on onAdFailed and onAdClosed. Only onAdLoaded changes
        // state, and the click and cache callbacks do nothing.
        interstitial = new AdController(act, MyConstants.LeadBoltAd, new AdListener() {
            @Override
            public void onAdFailed() {
                Log.d(TAG, "onError");

                finish();

            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdCached() {
            }

            @Override
            public void onAdClosed() {
                finish();
            }

            @Override
            public void onAdLoaded() {
                adShown = true;
                adLoaded = true;
                if (acquiringAd) {

                }
            }
        });
        interstitial.loadAd();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Give up if no ad has been shown within 4 seconds
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (!adShown) {
                        acquiringAd = false;
                        finish();
                    }
                }
            }, 4000);

        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        // getMinutes gives only the minute within the hour, from 0 to 59, so the helper receives a
        // value in that range rather than a full timestamp.
        InterstatialHelper.HandleAddPesentTime( this, new Date().getMinutes());
        Intent in = new Intent(this, InterstatialMonitor.class);
        stopService(in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

        acquiringAd = true;
        InterstatialHelper.AdClickedHandler(this);
        // Because this runs on every resume, an activity that comes back to the foreground starts
        // a new session and loads a new ad.
        initializeLeadBolt();

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        Log.d(TAG, "onRestart");
        super.onRestart();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onstart");

    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

	@Override
	public void finish() {
		Log.d(TAG, "finish");
		super.finish();
	}

	public boolean isOnline(Context con) {
		// Returns true if any network whose type name is WIFI or MOBILE, compared without case,
		// reports isConnected. Other network types are ignored, and an empty array gives false.
		ConnectivityManager cm = (ConnectivityManager) con
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		boolean isConnected = false;
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					isConnected = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					isConnected = true;
		}

		return isConnected;
	}
}
