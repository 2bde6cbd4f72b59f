// Stand-in for the UpdateChecker library (not available from Maven Central).
// No store is reachable here: start() logs that and shows nothing.
package com.rampo.updatechecker;

import android.app.Activity;
import android.util.Log;

import com.rampo.updatechecker.notice.Notice;
import com.rampo.updatechecker.store.Store;

/**
 * The constructor and setters only store the activity and settings in static fields shared by all
 * instances, and start() merely logs them, so the required check count never changes anything.
 */
public class UpdateChecker {

    private static final String TAG = "UpdateChecker";
    private static Activity activity;
    private static Notice notice = Notice.DIALOG;
    private static Store store = Store.GOOGLE_PLAY;
    private static int successfulChecksRequired = 1;

    public UpdateChecker(Activity activity) {
        UpdateChecker.activity = activity;
    }

    public static void setNotice(Notice notice) {
        UpdateChecker.notice = notice;
    }

    public static void setStore(Store store) {
        UpdateChecker.store = store;
    }

    public static void setSuccessfulChecksRequired(int checks) {
        successfulChecksRequired = checks;
    }

    public static void start() {
        String packageName = activity != null ? activity.getPackageName() : null;
        Log.i(TAG, "Update check for " + packageName + " on " + store + " (" + notice + ", "
                + successfulChecksRequired + " checks required): no store is reachable, nothing shown");
    }
}
