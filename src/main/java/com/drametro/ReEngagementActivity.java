/*
 * Shows an indeterminate progress dialog while an AdController loads an ad for the session id
 * taken from the launch extras. When the ad closes or fails, it starts an activity of this same
 * package and finishes. The listener callbacks set the order: a load only hides the dialog, while
 * a close or failure hides it and then hands off to launchMatchingActivity.
 */
package com.drametro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.List;

public class ReEngagementActivity extends Activity {
    /**
     * Set in onCreate before the controller is built, and dismissed from the listener callbacks,
     * so it must exist before loadAd runs.
     */
    private ProgressDialog progressDialog;

    // Starts the last activity of this package that matches the intent filter, then closes this one.
    private void launchMatchingActivity() {
        PackageManager pm =  getPackageManager();
        Intent intent = new Intent(AdRequest.decode(""), null);
        intent.addCategory(AdDefines.decode(""));
        intent.setPackage(getPackageName());
        List<ResolveInfo> installedAppsMatchingPackage = pm.queryIntentActivities(intent, 0);
        AdLog.i("", AdRequest.decode("") + installedAppsMatchingPackage.size());

        Class<?> clazz = null;
        // Each entry whose class loads overwrites clazz, so with matches A then B only B is
        // started; entries whose class cannot be loaded are skipped.
        for (ResolveInfo info : installedAppsMatchingPackage) {
            try {
                clazz = Class.forName(info.activityInfo.name);
            } catch (Exception e) {
                //ignored
            }
        }
        // With no loadable match nothing is started, yet this activity still finishes.
        if (clazz != null) {
            startActivity(new Intent(ReEngagementActivity.this, clazz));
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            // Without extras the activity stays open with no dialog and no ad request.
            if (bundle == null) {
                return;
            }
            String sessionId = bundle.getString(AdDefines.decode(""));
            AdLog.d("", AdRequest.decode("") + sessionId);

            progressDialog = ProgressDialog.show(this, "", AdDefines.decode(""), true);
            AdController controller = new AdController(ReEngagementActivity.this,sessionId, new AdListener() {
                @Override
                public void onAdClosed() {
                    progressDialog.dismiss();
                    launchMatchingActivity();
                }

                @Override
                public void onAdLoaded() {
                    progressDialog.dismiss();
                }

                @Override
                public void onAdFailed() {
                    progressDialog.dismiss();
                    launchMatchingActivity();
                }

                @Override
                public void onAdCached() {
                }

                @Override
                public void onAdClicked() {
                }
            });
            // The request starts only after the dialog and listener are in place.
            controller.loadAd();
        }
        catch(Exception e) {}
    }
}
