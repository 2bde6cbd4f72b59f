// Stand-in for the ad SDK's listener (not available from Maven Central).
package com.drametro;

public interface AdListener {
    void onAdLoaded();

    void onAdFailed();

    void onAdClosed();

    void onAdClicked();

    void onAdCached();
}
