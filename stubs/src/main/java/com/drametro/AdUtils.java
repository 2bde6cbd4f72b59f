// Stand-in for the ad SDK's utilities (not available from Maven Central).
package com.drametro;

import android.content.SharedPreferences;

public class AdUtils {

    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
