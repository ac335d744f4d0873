// Stand-in for Play Billing 3.x (not served by Maven Central): only the members the app calls.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    public static class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final JSONObject mJson;

    // json: productId, purchaseToken, purchaseState (4 - pending, other - purchased)
    public Purchase(String json, String signature) throws JSONException {
        mJson = new JSONObject(json);
    }

    public int getPurchaseState() {
        return mJson.optInt("purchaseState") == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    public String getSku() { return mJson.optString("productId"); }
    public String getPurchaseToken() { return mJson.optString("purchaseToken"); }
}
