// Stand-in for Play Billing 3.x (not served by Maven Central): only the members the app calls.
package com.android.billingclient.api;

public class BillingResult {
    private final int mResponseCode;

    BillingResult(int responseCode) {
        mResponseCode = responseCode;
    }

    public int getResponseCode() { return mResponseCode; }
}
