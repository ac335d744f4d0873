// Stand-in for Play Billing 3.x (not served by Maven Central): only the members the app calls.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject mJson;

    public SkuDetails(String json) throws JSONException {
        mJson = new JSONObject(json);
    }

    public String getSku() { return mJson.optString("productId"); }
    public String getTitle() { return mJson.optString("title"); }
    public String getPrice() { return mJson.optString("price"); }
    public String getDescription() { return mJson.optString("description"); }
}
