// Stand-in for Play Billing 3.x (not served by Maven Central): only the members the app calls.
package com.android.billingclient.api;

public class ConsumeParams {
    String mPurchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final ConsumeParams mParams = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            mParams.mPurchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() { return mParams; }
    }
}
