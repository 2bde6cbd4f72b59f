// Stand-in for the store's in-app billing service (a remote service of the store app, not
// available from Maven Central). It answers unpaid: nothing is owned and its purchase screen does
// not exist, so a purchase attempt ends not bought. Only a test can mark an item bought.
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class BillingService {

    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    public static final String EXTRA_PACKAGE_NAME = "com.android.vending.billing.PACKAGE_NAME";
    public static final String EXTRA_SKU = "com.android.vending.billing.SKU";

    private static String purchasedSkuForTest;

    private Context context;

    public BillingService(Context context) {
        this.context = context.getApplicationContext();
    }

    // The items that this app's user owns.
    public List<String> getPurchasedSkus() {
        List<String> skus = new ArrayList<String>();
        if (context != null && purchasedSkuForTest != null)
            skus.add(purchasedSkuForTest);
        return skus;
    }

    // The store's purchase screen for the item, to start for result; read the outcome with
    // getPurchasedSkus() afterwards.
    public Intent getBuyIntent(String sku) {
        Intent intent = new Intent(ACTION_PURCHASE);
        intent.putExtra(EXTRA_PACKAGE_NAME, context.getPackageName());
        intent.putExtra(EXTRA_SKU, sku);
        return intent;
    }

    public void release() {
        context = null;
    }

    // Tests only: the item that counts as bought from now on (null: none).
    public static void setPurchasedForTest(String sku) {
        purchasedSkuForTest = sku;
    }
}
