/*
 * Checks whether the premium item is owned when built and again after the store's purchase screen
 * returns, and writes the Premium flags into AppParameters when it is. The hosting activity must
 * be a Main, must forward its onActivityResult here and must call onDestroy to release the billing
 * service.
 */
package com.VelriRen.security.chat.lock.InAppBilling.OURutil;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.VelriRen.security.chat.lock.AppParameters;
import com.VelriRen.security.chat.lock.R;
import com.VelriRen.security.chat.lock.activities.Main;
import com.android.vending.billing.BillingService;

/**
 * Buys the Premium licence through the store's billing service. The licence is marked Premium
 * only when the service says the premium item is owned.
 */
public class VelrirenBillingHelper {

    public static final String SKU_PREMIUM = "premium";
    public static final int REQUEST_CODE = 10001;
    private static final String TAG = "VelrirenBillingHelper";

    private Activity activity;
    private AppParameters p;
    private BillingService billingService;

    public VelrirenBillingHelper(Activity activity) {
        this.activity = activity;
        // Checking at construction restores a purchase made earlier without a new buy flow.
        p = new AppParameters(activity);
        billingService = new BillingService(activity);
        if (isPremiumOwned())
            setPremium();
    }

    public void IntializeBuy() {
        Intent intent = billingService.getBuyIntent(SKU_PREMIUM);
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
            ((Main) activity).isForOnActivityResult = true; // Main waits for the purchase result
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "No store purchase screen");
            Toast.makeText(activity, R.string.not_bought, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true when the result belongs to the purchase flow. The outcome is read from the
     * billing service, not from the result intent.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are left for the caller to handle.
        if (requestCode != REQUEST_CODE)
            return false;
        Log.d(TAG, "Purchase flow finished, resultCode = " + resultCode);
        // resultCode is only logged. Ownership is asked again instead, so a cancelled or failed
        // flow never sets Premium.
        if (isPremiumOwned()) {
            setPremium();
            Toast.makeText(activity, R.string.bought, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, R.string.not_bought, Toast.LENGTH_LONG).show();
        }
        return true;
    }

    public void onDestroy() {
        if (billingService != null) {
            billingService.release();
            // Set to null after release, so isPremiumOwned then reports false and a second
            // onDestroy does nothing.
            billingService = null;
        }
    }

    private boolean isPremiumOwned() {
        return billingService != null && billingService.getPurchasedSkus().contains(SKU_PREMIUM);
    }

    /**
     * Writes both markers that InterstatialHelper checks before starting ads: the mIsPremium flag
     * and a License string containing Pre.
     */
    private void setPremium() {
        p.setBoolean(true, "mIsPremium");
        p.setString("Premium Version", "License");
    }
}
