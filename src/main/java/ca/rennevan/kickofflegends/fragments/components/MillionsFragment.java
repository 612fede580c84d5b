/*
 * Sells Millions packs through Google Play in-app billing and credits them through the game
 * server. onCreate starts the IabHelper setup; when setup succeeds it queries the inventory and
 * registers for purchase-update broadcasts. onResume fills a grid with five packs, and the adapter
 * wires each button back to onBuyMillionsClicked. A click asks the server to start a purchase,
 * then launches the Play flow with the SKU and payload the server returned. The flow's result
 * comes back through onActivityResult and triggers a new inventory query. Every owned pack found
 * in the inventory is completed and claimed on the server, and it is consumed on Google only after
 * a CLAIMED reply.
 */
package ca.rennevan.kickofflegends.fragments.components;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import ca.rennevan.kickofflegends.KolMainActivity;
import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.adapters.MillionsItemAdapter;
import ca.rennevan.kickofflegends.fragments.bases.KolBaseFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.DashboardFragment;
import ca.rennevan.kickofflegends.models.MarketPack;
import ca.rennevan.kickofflegends.tools.iab.IabBroadcastReceiver;
import ca.rennevan.kickofflegends.tools.iab.IabHelper;
import ca.rennevan.kickofflegends.tools.iab.IabResult;
import ca.rennevan.kickofflegends.tools.iab.Inventory;
import ca.rennevan.kickofflegends.tools.iab.Purchase;

import com.android.volley.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Component for Millions
 */
public class MillionsFragment extends KolBaseFragment implements IabBroadcastReceiver.IabBroadcastListener, MillionsItemAdapter.BuyMillionsInterface {

    /**
     * Pack SKUs, used both to build the grid in onResume and to look up owned purchases in the
     * inventory listener.
     */
    static final String SKU_MILLIONS_20 = "millions20";
    static final String SKU_MILLIONS_60 = "millions60";
    static final String SKU_MILLIONS_160 = "millions160";
    static final String SKU_MILLIONS_300 = "millions300";
    static final String SKU_MILLIONS_500 = "millions500";

    /**
     * Request code for launchPurchaseFlow; onActivityResult forwards results to the helper, which
     * handles the ones for this flow.
     */
    static final int RC_REQUEST = 667;

    /**
     * Every billing callback returns early when this is null.
     */
    IabHelper mHelper;
    IabBroadcastReceiver mBroadcastReceiver;

    /**
     * Public key given to IabHelper in onCreate.
     */
    String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    /**
     * Set in onActivityCreated; the purchase-finished listener uses it to switch to the dashboard.
     */
    private KolMainActivity activity;

    private LinearLayout rootView;

    public MillionsFragment() {
    }

    public static MillionsFragment newInstance() {
        return new MillionsFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("RenneVan", "onCreate");

        mHelper = new IabHelper(getActivity(), base64EncodedPublicKey);

        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(final IabResult result) {
                // On failure it returns before the receiver is registered and before any inventory
                // query, so no broadcast will refresh purchases.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.e("RenneVan", "fuck this has gone wrong");
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // Dynamically register for broadcast messages about updated purchases,
                // after IabHelper is set up.

                mHelper.enableDebugLogging(true, "RenneVan");

                // The receiver calls receivedBroadcast on this fragment when purchases change.
                mBroadcastReceiver = new IabBroadcastReceiver(MillionsFragment.this);
                final IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                try {
                    Log.d("RenneVan", "onCreate, calling queryInventory");
                    // The startup query finds packs that are owned but not yet consumed, so they
                    // are claimed again.
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.e("RenneVan", "cant query the inventory");
                }

                // Registered even if the inventory query above threw.
                getActivity().registerReceiver(mBroadcastReceiver, broadcastFilter);
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.d("RenneVan", "onCreateView");
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_market, container, false);

        return rootView;

    }

    @Override
    public void setMillionsButtonListener(final String sku, final Button button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onBuyMillionsClicked(sku);
            }
        });
    }

    /**
     * Queries the inventory again when purchases change; if another billing operation is running,
     * this refresh is only logged and skipped.
     */
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        Log.d("RenneVan", "Got broadcast from Iab");
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.e("RenneVan", "cant query the inventory");
        }
    }

    public IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
            Log.d("RenneVan", "purchase finished : " + result.toString() + ", purchase : " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            // A failed or cancelled purchase stops here, with no inventory query and no
            // navigation.
            if (result.isFailure()) {
                Log.e("RenneVan", "Error in purchase android : " + result);
                return;
            }

            // Handle Google side consuming the purchase
            try {
                // Credit is not given here: the query result reaches mGotInventoryListener, which
                // consumes the new pack.
                mHelper.queryInventoryAsync(mGotInventoryListener);
                // The dashboard is shown right away, without waiting for the asynchronous
                // inventory result.
                activity.initFragment(DashboardFragment.newInstance());
            } catch (IabHelper.IabAsyncInProgressException e) {
                Log.e("RenneVan", "cant query the inventory");
            }

            Log.d("RenneVan", "purchase successful");
        }

    };

    public IabHelper.QueryInventoryFinishedListener mGotInventoryListener
            = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
            Log.d("RenneVan", "Got inventory!");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                Log.e("RenneVan", "damn, cant get the inventory");
                return;
            }

            // getPurchase returns null for any SKU not currently owned.
            Purchase millions20Purchase = inventory.getPurchase(SKU_MILLIONS_20);
            Purchase millions60Purchase = inventory.getPurchase(SKU_MILLIONS_60);
            Purchase millions160Purchase = inventory.getPurchase(SKU_MILLIONS_160);
            Purchase millions300Purchase = inventory.getPurchase(SKU_MILLIONS_300);
            Purchase millions500Purchase = inventory.getPurchase(SKU_MILLIONS_500);

            // Each owned pack is handled on its own, so several consume chains can be in flight at
            // once.
            if (millions20Purchase != null && verifyPurchase(millions20Purchase)) {
                Log.d("RenneVan", "Got purchase! " + millions20Purchase.toString());
                consumePurchase(millions20Purchase);
            }

            if (millions60Purchase != null && verifyPurchase(millions60Purchase)) {
                consumePurchase(millions60Purchase);
            }

            if (millions160Purchase != null && verifyPurchase(millions160Purchase)) {
                consumePurchase(millions160Purchase);
            }

            if (millions300Purchase != null && verifyPurchase(millions300Purchase)) {
                consumePurchase(millions300Purchase);
            }

            if (millions500Purchase != null && verifyPurchase(millions500Purchase)) {
                consumePurchase(millions500Purchase);
            }

        }
    };

    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be KolMainActivity.
        activity = (KolMainActivity) getActivity();
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.d("RenneVan", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Once the helper is null, results are dropped rather than passed to super.
        if (mHelper == null) return;

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("RenneVan", "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.TEMPLATE_PARTIALS_TOOLBAR_MARKET);
        getAppTracker().sendScreenName("Market");

        // The packs are rebuilt on each resume; the 160 pack is flagged most popular and the 500
        // pack best value.
        final List<MarketPack> packs = new ArrayList<>();
        packs.add(new MarketPack(2.99, 20, SKU_MILLIONS_20));
        packs.add(new MarketPack(5.99, 60, SKU_MILLIONS_60));
        packs.add(new MarketPack(9.99, 160, SKU_MILLIONS_160).setMostPopular());
        packs.add(new MarketPack(12.99, 300, SKU_MILLIONS_300));
        packs.add(new MarketPack(14.99, 500, SKU_MILLIONS_500).setBestValue());

        // The adapter receives this fragment as its BuyMillionsInterface and calls
        // setMillionsButtonListener for each pack.
        final MillionsItemAdapter millionsItemAdapter = new MillionsItemAdapter(getActivity(), packs, this);
        final GridView gridView = (GridView) rootView.findViewById(R.id.gridPacks);
        gridView.setAdapter(millionsItemAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Gate checked by the inventory listener before consumePurchase.
     */
    boolean verifyPurchase(final Purchase purchase) {
        purchase.getDeveloperPayload();
        // The payload is not checked; every purchase is accepted

        return true;
    }

    /**
     * The order is: server complete, then server claim, then Google consume only after the claim
     * reply. The method always returns true as soon as the first request is queued, whatever the
     * outcome.
     */
    boolean consumePurchase(final Purchase purchase) {
        kolData.completePurchase(purchase.getToken(), purchase.getSku(), purchase.getDeveloperPayload(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                kolData.claimPurchase(purchase.getToken(), purchase.getSku(), purchase.getDeveloperPayload(), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        try {
                            String str = response.getString("status");
                            // The match ignores case, so "claimed" also passes; any other status
                            // leaves the pack unconsumed on Google, and the next inventory query
                            // retries it.
                            if (str.equalsIgnoreCase("CLAIMED")) {
                                Log.d("RenneVan", "Successfully claimed purchase from KoL");
                                mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                                    @Override
                                    public void onConsumeFinished(final Purchase purchase, final IabResult result) {
                                        if (result.isSuccess()) {
                                            Log.d("RenneVan", "Successfully claimed purchase from Google");
                                        } else {
                                            Log.d("RenneVan", "Unable to consume purchase - Google error");
                                        }
                                    }
                                });
                            } else {
                                Log.e("RenneVan", "Not claiming purchase on Google Store, invalid purchase status from kol : " + str);
                            }
                        } catch (JSONException e) {
                            // A reply without status skips the Google consume, so the pack stays
                            // owned and is retried later.
                            Log.e("RenneVan", "Missing required parameter from kol claim purchase");
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            Log.e("RenneVan", "Unable to consume purchase - Android error");
                        }
                    }
                });
            }
        });
        return true;
    }

    /**
     * Consumes on Google directly, skipping both server steps.
     */
    public void forceConsumeGoogle(final Purchase purchase) {
        try {
            mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(final Purchase purchase, final IabResult result) {
                    if (result.isSuccess()) {
                        Log.d("RenneVan", "Successfully claimed purchase from Google");
                    } else {
                        Log.d("RenneVan", "Unable to consume purchase - Google error");
                    }
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.e("RenneVan", "Unable to force consume purchase - google error");
        }
    }

    public void onBuyMillionsClicked(final String sku) {
        Log.d("RenneVan", "Starting the buying process");

        // The server is asked first; the SKU it returns under data.sku, not the clicked one, is
        // what the Play flow buys.
        kolData.startPurchase(sku, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                try {
                    String receivedSKU = response.getJSONObject("data").getString("sku");
                    String dev_payload = response.getString("developer_payload");
                    Log.d("RenneVan", "SKU : " + receivedSKU);
                    // The server's developer_payload travels with the purchase and is sent back in
                    // completePurchase and claimPurchase.
                    mHelper.launchPurchaseFlow(getActivity(), receivedSKU, RC_REQUEST, mPurchaseFinishedListener, dev_payload);
                } catch (JSONException e) {
                    // If either field is missing, no Play flow is launched and the click has no
                    // visible effect.
                    Log.e("RenneVan", "Missing a required parameter in the startPurchase flow : " + response.toString());
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.e("RenneVan", "Cant start buying process, another async operation running");
                }
            }
        });
    }

}
