/*
 * Wraps a Play Billing client for one purchase at a time and forwards its results to a single
 * BillingUpdatesListener. The client is built on the first launchBillingFlow call. The SKU query
 * runs at once if the client is ready, and otherwise only after a successful connection. Purchases
 * reported by the library go through onPurchasesUpdated to the listener. acknowledgePurchase uses
 * the client built by launchBillingFlow, so it must come after that call.
 */
package com.ft.login.activity;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.List;

/**
 * Google Play Billing client: connects on first use, looks up the SKU and launches its purchase
 * flow, acknowledges purchases. Results go to the BillingUpdatesListener.
 */
public class BillingManager implements PurchasesUpdatedListener {

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(BillingResult result, String token);

        void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);

        void onAcknowledgePurchaseResponse(BillingResult result);

        void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> historyRecordList);

        void onLaunchBillingFlowResponse(BillingResult result);

        /** type 4: no product information; 7: failure with code and msg. */
        void onShowResultsDialog(int type, int code, String msg);
    }

    private final BillingUpdatesListener listener;
    /**
     * Null until the first launchBillingFlow.
     */
    private BillingClient billingClient;

    public BillingManager(BillingUpdatesListener listener) {
        this.listener = listener;
    }

    public void launchBillingFlow(Activity activity, String skuType, List<String> skuList) {
        if (billingClient == null) {
            // Built from the application context, with this class as the purchases listener.
            billingClient = BillingClient.newBuilder(activity.getApplicationContext())
                    .enablePendingPurchases().setListener(this).build();
        }
        // Wrapped in a Runnable so the same query can run either right away or after setup
        // finishes.
        Runnable query = () -> billingClient.querySkuDetailsAsync(
                SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build(),
                (result, skuDetailsList) -> {
                    // A failed query reports type 7 with its code and message. An OK answer with
                    // no details reports type 4.
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        listener.onShowResultsDialog(7, result.getResponseCode(), result.getDebugMessage());
                    } else if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                        listener.onShowResultsDialog(4, result.getResponseCode(), result.getDebugMessage());
                    } else {
                        // Only the first returned SKU is launched; with several SKUs, the others
                        // are ignored.
                        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build();
                        // The result of starting the flow goes to the listener. The purchase
                        // itself arrives later through onPurchasesUpdated.
                        listener.onLaunchBillingFlowResponse(billingClient.launchBillingFlow(activity, params));
                    }
                });
        // A ready client queries immediately, and the return skips a second connection.
        if (billingClient.isReady()) {
            query.run();
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // Setup is reported to the listener before the query runs.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    listener.onBillingClientSetupFinished();
                    query.run();
                } else {
                    listener.onShowResultsDialog(7, result.getResponseCode(), result.getDebugMessage());
                }
            }

            // A disconnect is ignored; the next launchBillingFlow finds the client not ready and
            // reconnects.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    public void acknowledgePurchase(Purchase purchase) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();
        // The acknowledgement is matched by the purchase token, and its result goes straight to
        // the listener.
        billingClient.acknowledgePurchase(params, listener::onAcknowledgePurchaseResponse);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        listener.onPurchasesUpdated(billingResult, purchases);
    }
}
