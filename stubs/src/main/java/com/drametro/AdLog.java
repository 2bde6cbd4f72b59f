// Stand-in for the ad SDK's logger (not available from Maven Central): writes to android.util.Log.
package com.drametro;

import android.util.Log;

public class AdLog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
