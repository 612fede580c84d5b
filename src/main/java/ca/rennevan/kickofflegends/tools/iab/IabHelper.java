package ca.rennevan.kickofflegends.tools.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.BillingService;

import org.json.JSONException;

/**
 * In-app billing against the store's billing service. One asynchronous operation runs at a time; every
 * listener is called on the main thread. A purchase ends in handleActivityResult, which the screen that
 * launched the flow must forward its activity results to.
 */
public class IabHelper {

    /** Our own code for purchase data that can't be read. */
    static final int BAD_RESPONSE = -1002;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Thrown when an operation starts while another one is still running. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final String packageName;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLog;
    private String debugTag = "IabHelper";
    private boolean setupDone;
    private String asyncOperation;
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    /**
     * The public key would check the store's signature on purchase data; the billing service here signs nothing,
     * and the game server checks each purchase token when it is claimed.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        packageName = ctx.getPackageName();
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debugLog = enable;
        debugTag = tag;
    }

    public void startSetup(final OnIabSetupFinishedListener l) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                int response = BillingService.get().isBillingSupported(packageName);
                setupDone = response == BillingService.RESULT_OK;
                logDebug("Setup finished: " + response);
                l.onIabSetupFinished(new IabResult(response, setupDone ? "Setup successful." : "Billing not supported."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener l) throws IabAsyncInProgressException {
        flagStart("refresh inventory");
        handler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inv = new Inventory();
                IabResult result = new IabResult(BillingService.RESULT_OK, "Inventory refresh successful.");
                try {
                    for (String json : BillingService.get().getPurchases(packageName)) {
                        inv.addPurchase(new Purchase(json));
                    }
                } catch (JSONException e) {
                    result = new IabResult(BAD_RESPONSE, "Failed to parse purchase data.");
                }
                flagEnd();
                l.onQueryInventoryFinished(result, inv);
            }
        });
    }

    public void consumeAsync(final Purchase p, final OnConsumeFinishedListener l) throws IabAsyncInProgressException {
        flagStart("consume");
        handler.post(new Runnable() {
            @Override
            public void run() {
                int response = BillingService.get().consumePurchase(packageName, p.getToken());
                flagEnd();
                l.onConsumeFinished(p, new IabResult(response, (response == BillingService.RESULT_OK
                        ? "Successful consume of sku " : "Error consuming sku ") + p.getSku()));
            }
        });
    }

    /**
     * Asks the store for the purchase screen of sku and starts it for requestCode; its result must come back
     * through handleActivityResult. A store that refuses ends the flow at once with its response code.
     */
    public void launchPurchaseFlow(Activity a, String sku, int requestCode, OnIabPurchaseFinishedListener l,
                                   String extraData) throws IabAsyncInProgressException {
        flagStart("launchPurchaseFlow");
        Bundle buy = BillingService.get().getBuyIntent(packageName, sku, extraData);
        int response = buy.getInt(BillingService.RESPONSE_CODE);
        logDebug("Buy intent for " + sku + ": " + response);
        if (response != BillingService.RESULT_OK) {
            flagEnd();
            l.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
            return;
        }
        purchaseRequestCode = requestCode;
        purchaseListener = l;
        a.startActivityForResult((Intent) buy.getParcelable(BillingService.BUY_INTENT), requestCode);
    }

    /**
     * Returns false when the result is not the one of a running purchase flow; otherwise ends that flow and
     * calls its listener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener l = purchaseListener;
        purchaseListener = null;
        flagEnd();

        if (resultCode != Activity.RESULT_OK || data == null) {
            l.onIabPurchaseFinished(new IabResult(BillingService.RESULT_USER_CANCELED, "User cancelled."), null);
            return true;
        }
        int response = data.getIntExtra(BillingService.RESPONSE_CODE, BillingService.RESULT_OK);
        if (response != BillingService.RESULT_OK) {
            l.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
            return true;
        }
        String json = data.getStringExtra(BillingService.INAPP_PURCHASE_DATA);
        Purchase purchase = null;
        try {
            purchase = json != null ? new Purchase(json) : null;
        } catch (JSONException e) {
            // reported below
        }
        if (purchase == null) {
            l.onIabPurchaseFinished(new IabResult(BAD_RESPONSE, "Failed to parse purchase data."), null);
            return true;
        }
        l.onIabPurchaseFinished(new IabResult(BillingService.RESULT_OK, "Success"), purchase);
        return true;
    }

    private void flagStart(String operation) throws IabAsyncInProgressException {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up, cannot " + operation);
        }
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + " because " + asyncOperation
                    + " is in progress.");
        }
        asyncOperation = operation;
        logDebug("Starting " + operation);
    }

    private void flagEnd() {
        logDebug("Ended " + asyncOperation);
        asyncOperation = null;
    }

    private void logDebug(String msg) {
        if (debugLog) {
            Log.d(debugTag, msg);
        }
    }
}
