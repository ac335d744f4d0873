/*
 * Offers in-app donation products through the Google Play billing library. onCreate builds the
 * list UI and calls initBlling, which connects the BillingClient; a successful setup triggers
 * querySkuDetails, and its response fills mProductList and refreshes the adapter. Picking a row,
 * then Purchase or a long press, launches the billing flow. Each purchase reported as PURCHASED
 * gets its token stored on the matching item and is consumed. A successful consume bumps and
 * persists that item's donation count, shows thanks and sets RESULT_OK.
 */
package com.landeza.stlinkp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class DonationActivity extends Activity {

    private static String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    static final String SKU_DONATE_01 = "donat01";
    static final String SKU_DONATE_02 = "donat02";
    static final String SKU_DONATE_05 = "donat05";
    static final String SKU_DONATE_10 = "donat10";
    static final String SKU_DONATE_20 = "donat20";

    /**
     * Prefix for the per-product count keys, e.g. "Donate.donat05" holds how many times donat05
     * was bought.
     */
    public final static String KEY_PREF_DONATE = "Donate.";

    /**
     * SKUs sent to querySkuDetails; only those the store returns become list rows.
     */
    public final static String[] SKU = {SKU_DONATE_01, SKU_DONATE_02, SKU_DONATE_05, SKU_DONATE_10, SKU_DONATE_20 };

    private TextView mTvLog;
    private TextView mTvMessage;
    private CProductListAdapter mProductListAdapter;
    private ListView mLvProducts;
    private Button mBtPurchase;
    private Button mBtCancel;

    private ArrayList<CProductItem> mProductList;
    /**
     * -1 means no row is chosen, and makePurchase then returns early. Click and long-click set it.
     */
    private int mSelectedIndex = -1;

    private BillingClient mBillingClient;

    /**
     * A non-OK code, user cancellation included, only shows a toast with the code. Purchases are
     * consumed rather than acknowledged, so the same product can be bought again and its count
     * keeps growing.
     */
    private PurchasesUpdatedListener mPurchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            Log.d("StLinkP", "onPurchasesUpdated: Code " + Integer.toString(billingResult.getResponseCode()));
            String strMessage = "";
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                strMessage = "Purchase failed. Code = " + Integer.toString(billingResult.getResponseCode());
                Toast.makeText(DonationActivity.this, strMessage, Toast.LENGTH_SHORT).show();
                return;
            }
            // The library may report OK with a null list.
            if (purchases == null) return;
            for (Purchase purchase: purchases) {

                // Pending purchases are allowed by initBlling but skipped here, so they are
                // neither consumed nor counted.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                    CProductItem item =  getDonateItemBySku(purchase.getSku());
                    if (item != null) {
                        Log.d("StLinkP", "onPurchasesUpdated: product " + item.getTitle());
                        // The token is stored before consuming so that mConsumeResponseListener
                        // can find the item from the token it gets back.
                        item.setPurchaseToken(purchase.getPurchaseToken());
                    }

                    ConsumeParams.Builder builder = ConsumeParams.newBuilder();
                    ConsumeParams consumeParams = builder.setPurchaseToken(purchase.getPurchaseToken()).build();

                    mBillingClient.consumeAsync(consumeParams, mConsumeResponseListener);

                }
            }
        }
    };

    /**
     * Only an OK setup goes on to query products; any other code, or a disconnect, is only logged
     * and the waiting message stays.
     */
    private BillingClientStateListener mBillingClientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {

            Log.d("StLinkP", "onBillingSetupFinished: Code " + Integer.toString(billingResult.getResponseCode()));

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Log.d("StLinkP", "success");
                querySkuDetails();
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            Log.d("StLinkP", "onBillingServiceDisconnected");
        }
    };

    private SkuDetailsResponseListener mSkuDetailsResponseListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                clearMessage();
            } else
                showMessage("No available products");

            if (skuDetailsList != null) {
                for (SkuDetails skuDetails : skuDetailsList)
                  mProductList.add(new CProductItem(skuDetails));
            }

            mProductListAdapter.notifyDataSetChanged();

        }
    };

    private ConsumeResponseListener mConsumeResponseListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(BillingResult billingResult, String outToken) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                CProductItem item = getDonateItemByPurchaseToken(outToken);
                if (item != null) {
                    item.confirmPurchase();
                    mProductListAdapter.notifyDataSetChanged();
                }

                showGratitudeMessage();
                setResult(RESULT_OK);
            }
        }
    };

    private AcknowledgePurchaseResponseListener mAcknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            if (billingResult.getResponseCode() == 0) {
                showGratitudeMessage();
            }
        }
    };

    private void clearLog() { mTvLog.setText(""); }
    /**
     * Switches the Cancel button to read close, since after a donation it only leaves the screen.
     */
    private void showGratitudeMessage() {
        mTvMessage.setText(R.string.msg_gratitude_for_donation);
        mTvMessage.setTextColor(getResources().getColor(android.R.color.holo_green_light));
        mTvMessage.setVisibility(View.VISIBLE);
        mBtCancel.setText(R.string.cap_button_close);
    }
    private void showConnectionErrorMessage() {
        mTvMessage.setTextColor(getResources().getColor(android.R.color.holo_red_light));
        mTvMessage.setVisibility(View.VISIBLE);
    }
    private void showMessage(String message) {
        mTvMessage.setText(message);
        mTvMessage.setTextColor(Color.WHITE);
        mTvMessage.setVisibility(View.VISIBLE);
    }
    private void clearMessage() {
        mTvMessage.setText("");
        mTvMessage.setVisibility(View.GONE);
    }

    /**
     * Uses the SkuDetails of the selected row. The returned code is only logged; the outcome
     * arrives later in mPurchasesUpdatedListener.
     */
    private void makePurchase() {
        clearMessage();
        if (mSelectedIndex < 0) return;
        Log.d("StLinkP", "makePurchase. Try buy " + mProductList.get(mSelectedIndex).getTitle());

        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        BillingFlowParams flowParams = builder.setSkuDetails(mProductList.get(mSelectedIndex).getSkuDetails()).build();

        BillingResult result = mBillingClient.launchBillingFlow(this, flowParams);
        Log.d("StLinkP", "makePurchase. resCode = " + Integer.toString(result.getResponseCode()));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donation);

        mTvLog = findViewById(R.id.tvLog);
        clearLog();
        mTvMessage = findViewById(R.id.tvMessage);
        mTvMessage.setText("");

        mProductList = new ArrayList<>();
        // The adapter wraps this same list object, so rows added later appear after
        // notifyDataSetChanged().
        mProductListAdapter = new CProductListAdapter(mProductList);
        mBtPurchase = findViewById(R.id.btMakePurchase);
        // Stays disabled until a row is tapped, so makePurchase is not reached with no selection
        // by this button.
        mBtPurchase.setEnabled(false);
        mBtPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makePurchase();
            }
        });
        mBtCancel = findViewById(R.id.btCancel);
        mBtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mLvProducts = findViewById(R.id.lvDonate);
        mLvProducts.setAdapter(mProductListAdapter);
        // A tap only selects the row; the redraw moves the star marker to it.
        mLvProducts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSelectedIndex = position;
                mBtPurchase.setEnabled(true);
                mProductListAdapter.notifyDataSetChanged();
            }
        });
        // A long press selects the row and starts the purchase at once.
        mLvProducts.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                mSelectedIndex = position;
                makePurchase();
                return false;
            }
        });

        initBlling();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Linear search on SKU; returns null when the product is not in the list, e.g. before details
     * have arrived.
     */
    private CProductItem getDonateItemBySku(String sInApp) {
        CProductItem resultItem = null;
        for(int i = 0; i < mProductList.size(); i++) {
            CProductItem item = mProductList.get(i);
            if (item.getSku().equals(sInApp)) {
                resultItem = item;
                break;
            }
        }
        return resultItem;
    }
    /**
     * Items not yet bought keep an empty token, and the first item whose token matches is
     * returned.
     */
    private CProductItem getDonateItemByPurchaseToken(String token) {
        CProductItem resultItem = null;
        for(int i = 0; i < mProductList.size(); i++) {
            CProductItem item = mProductList.get(i);
            if (item.getPurchaseToken().equals(token)) {
                resultItem = item;
                break;
            }
        }
        return resultItem;
    }

    private void logStr(String s) {
    }

    /**
     * Wraps one store product; its donation count is read from preferences when it is created, so
     * rows show past donations.
     */
    public class CProductItem {
        private int mPurchaseCount;
        private String mSku;
        private String mPurchaseToken;
        private String mTitle;
        private String mDescription;
        private String mPrice;
        private SkuDetails mSkuDetails;

        public CProductItem(SkuDetails skuDetails) {
            mSkuDetails = skuDetails;
            mSku = skuDetails.getSku();
            // strip the app name in parentheses that Play appends to titles
            mTitle = skuDetails.getTitle().replaceAll(" \\(.*\\)", "");
            mPrice = skuDetails.getPrice();
            mDescription = skuDetails.getDescription();

            // Starts empty, not null, so the equals() call in getDonateItemByPurchaseToken can run
            // on items that were never bought.
            mPurchaseToken = "";
            load();
        }
        public String getTitle() { return mTitle; }
        public String getSku() { return mSku; }
        public String getPrice() { return mPrice; }
        public String getDescription() { return mDescription; }
        public SkuDetails getSkuDetails() { return mSkuDetails; }
        public int getPurchaseCount() { return mPurchaseCount; }
        public void setPurchaseToken(String token) { mPurchaseToken = token; }
        public String getPurchaseToken() { return mPurchaseToken; }
        private void load() {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(CGeneral.context);
            mPurchaseCount = sharedPref.getInt(KEY_PREF_DONATE + mSku, 0);
        }
        private void save() {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CGeneral.context).edit();
            editor.putInt(KEY_PREF_DONATE + mSku, mPurchaseCount);
            editor.commit();
        }
        /**
         * Saves at once with commit(), so the new count survives a restart.
         */
        public void confirmPurchase() {
            mPurchaseCount++;
            save();
        }
    }

    public class CProductListAdapter extends ArrayAdapter<CProductItem> {

        public CProductListAdapter(ArrayList<CProductItem> ar) {
            // Resource id 0 is passed because getView inflates purchase_item itself.
            super(DonationActivity.this, 0, ar);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses a recycled row when one is given, and inflates a new one only when none is.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.purchase_item, null);
            }

            CProductItem item = getItem(position);

            TextView tvTitle = convertView.findViewById(R.id.tvTitle);
            tvTitle.setText(item.getTitle());

            TextView tvCount = convertView.findViewById(R.id.tvCount);
            int purchaseCount = item.getPurchaseCount();
            String countStr = "";
            // The count is drawn as bars, e.g. 3 purchases give "|||".
            for(int i=0; i < purchaseCount; i++) countStr += "|";
            tvCount.setText(countStr);

            TextView tvPrice = convertView.findViewById(R.id.tvPrice);
            tvPrice.setText(item.getPrice());

            ImageView ivSelection = convertView.findViewById(R.id.ivSelection);
            // Both branches set the star and title color, because a recycled view may still carry
            // the selected look of another row.
            if (position == mSelectedIndex) {
                ivSelection.setImageResource(android.R.drawable.btn_star_big_on);
                tvTitle.setTextColor(getResources().getColor(android.R.color.holo_blue_light));
            } else {
                ivSelection.setImageResource(android.R.drawable.btn_star_big_off);
                tvTitle.setTextColor(getResources().getColor(android.R.color.black));
            }

            return convertView;
        }
    }

    private void initBlling() {
        BillingClient.Builder builder = BillingClient.newBuilder(this);
        // Pending purchases must be enabled before build(); the listener set next receives every
        // purchase result.
        builder.enablePendingPurchases();
        builder.setListener(mPurchasesUpdatedListener);
        mBillingClient = builder.build();
        mBillingClient.startConnection(mBillingClientStateListener);

        // Stays shown until the product response replaces it with the list state or "No available
        // products".
        showMessage("Waiting info from GooglePlay");
    }

    private void querySkuDetails() {

        ArrayList<String> skuList = new ArrayList<> ();
        for(String s : SKU) skuList.add(s);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // Asks for one-time in-app products; the answer goes to mSkuDetailsResponseListener.
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(), mSkuDetailsResponseListener );

    }

}
