// Stand-in for Play Billing 3.x (not served by Maven Central): only the members the app calls.
// There is no billing service here: it connects, lists the products asked for and answers every
// purchase as pending, that is unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public static class BillingResponseCode {
        public static final int OK = 0;
        public static final int ERROR = 6;
    }

    public static class SkuType {
        public static final String INAPP = "inapp";
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private PurchasesUpdatedListener mListener;

    /**
     * The context is ignored in this stub, whereas the real builder needs it to reach the Play
     * Store billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private final BillingClient mClient = new BillingClient();

        /**
         * A no-op here; in the real 3.x library, build() throws an IllegalArgumentException unless
         * this was called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mClient.mListener = listener;
            return this;
        }

        public BillingClient build() { return mClient; }
    }

    public void startConnection(final BillingClientStateListener listener) {
        mHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    // the products asked for, titled and priced by the number in their name
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> list = new ArrayList<>();
        try {
            for (String sku : params.mSkus) {
                int amount = Integer.parseInt(sku.replaceAll("\\D", ""));
                list.add(new SkuDetails(String.format("{\"productId\":\"%s\",\"title\":\"Donation %d\",\"price\":\"%d.00 USD\",\"description\":\"\"}", sku, amount, amount)));
            }
        } catch (Exception e) {
            list.clear();
        }
        mHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), list));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        try {
            final Purchase purchase = new Purchase(String.format("{\"productId\":\"%s\",\"purchaseToken\":\"pending.%s\",\"purchaseState\":4}",
                    params.mSkuDetails.getSku(), params.mSkuDetails.getSku()), "");
            mHandler.post(() -> mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase)));
        } catch (Exception e) {
            return new BillingResult(BillingResponseCode.ERROR);
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    /**
     * Reports OK for any token without checking it, unlike the real client.
     */
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        mHandler.post(() -> listener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.mPurchaseToken));
    }
}
