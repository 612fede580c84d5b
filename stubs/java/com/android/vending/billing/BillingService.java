/*
 * Stand-in for the Google Play Store's in-app billing service (the one the Play Store app binds as
 * "com.android.vending.billing.InAppBillingService.BIND", API version 3). The real service cannot be had
 * here, so this one answers in-process, and UNPAID: nothing is owned, every purchase flow ends
 * "user cancelled", and nothing can be consumed. Only a test may answer otherwise, through setStore.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.Collections;
import java.util.List;

public final class BillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Bundle/Intent keys, as the store uses them. */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BUY_INTENT = "BUY_INTENT";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

    /** What the store answers. */
    public interface Store {
        int isBillingSupported(String packageName);

        /** Purchase data (JSON: productId, purchaseToken, developerPayload) of every item owned. */
        List<String> getPurchases(String packageName);

        /**
         * RESPONSE_CODE, and when it is RESULT_OK, BUY_INTENT: an Intent the app starts for result. Its result
         * carries RESPONSE_CODE and INAPP_PURCHASE_DATA.
         */
        Bundle getBuyIntent(String packageName, String sku, String developerPayload);

        int consumePurchase(String packageName, String purchaseToken);
    }

    private static final Store UNPAID = new Store() {
        @Override
        public int isBillingSupported(String packageName) {
            return RESULT_OK;
        }

        @Override
        public List<String> getPurchases(String packageName) {
            return Collections.emptyList();
        }

        @Override
        public Bundle getBuyIntent(String packageName, String sku, String developerPayload) {
            Bundle bundle = new Bundle();
            bundle.putInt(RESPONSE_CODE, RESULT_USER_CANCELED);
            return bundle;
        }

        @Override
        public int consumePurchase(String packageName, String purchaseToken) {
            return RESULT_ITEM_NOT_OWNED;
        }
    };

    private static Store store = UNPAID;

    private BillingService() {
    }

    public static Store get() {
        return store;
    }

    /** Test hook: a test's own Store answers instead; null goes back to the unpaid answers. */
    public static void setStore(Store s) {
        store = s != null ? s : UNPAID;
    }
}
