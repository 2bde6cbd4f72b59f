// Stand-in for the ad SDK's wake lock (not available from Maven Central).
// The stand-in never holds a wake lock, so there is nothing to release.
package com.drametro;

public class AdWakeLock {

    public static void release() {
    }
}
