/*
 * Wraps a banner ad view behind the CAdsViewCustom interface: isActive decides whether ads should
 * appear at all, init finds the AdView in the host activity and initializes the Mobile Ads SDK on
 * a background thread, and load requests an ad. Progress goes to the inherited mEventHandler,
 * which is notified after SDK initialization and after each load success or failure. load and
 * showMessage use views found by init, so init must run first and must have found them.
 */
package com.landeza.stlinkp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

import java.util.Locale;

/**
 * <p>
 *     <b>CAdsView</b>
 * </p>
 *
 */
public class CAdsView extends CAdsViewCustom {

    /**
     * Runs SDK initialization off the calling thread, so the handler's onAdsInitSuccess is called
     * on this background thread rather than the UI thread.
     */
    private class CLoadAdsThread extends Thread {
        @Override
        public void run() {
            // Initialize the Mobile Ads SDK.
            MobileAds.initialize(mContext);

            if(mEventHandler != null)
                mEventHandler.onAdsInitSuccess();
        }
    }

    private AdView mView;
    private TextView mTvMessage;


    private AdListener mAdListener = new AdListener() {

        @Override
        public void onAdClosed() {
            super.onAdClosed();
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            if(mEventHandler != null)
                mEventHandler.onAdsLoadSuccess();
        }

        @Override
        public void onAdFailedToLoad(LoadAdError error) {

            super.onAdFailedToLoad(error);
            // The load error's numeric code and message are passed on unchanged.
            if(mEventHandler != null)
                mEventHandler.onAdsLoadFailed(error.getCode(), error.getMessage());
        }

        private String getErrStr(int val) {
            String res = "";

            switch (val) {
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    res = "ERROR_CODE_INTERNAL_ERROR";
                    break;
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    res = "ERROR_CODE_NETWORK_ERROR";
                    break;
            }

            return res;
        }
    };

    //------------ CAdsView:methods -------------
    public CAdsView(Context context) {
        super(context);
    }

    @Override
    public boolean isActive() {

        // Ads stay off until the first successful upload. They are also off when any donation SKU
        // has a positive count in the default preferences, or when the default locale's language
        // code is "uk". For example, an upload count of 3, no donations and an "en" locale give
        // true.
        if(CAppInfo.getInstance().getSuccessUploadCount() == 0)
            return false;

        boolean active = true;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(CGeneral.context);

        for(String sku: DonationActivity.SKU) {
            int cnt = pref.getInt( "Donate." + sku, 0);
            if(cnt > 0)  {
                active = false;
                break;
            }
        }

        if(active) {
            Locale locale = Locale.getDefault();
            String country = locale.getLanguage();
            if(country.equals("uk"))
                active = false;
        }

        return active;
    }

    @Override
    public void init() {
        // The cast requires the context to be an Activity, since the ad and message views are
        // looked up in its layout.
        Activity act = (Activity) mContext;

        //Find AdView as resource
        mView = (AdView) act.findViewById(R.id.adView);

        if(mView == null) {
            Log.d("StLinkP", "CAdsView. View is not found");
            return;
        }

        //Init view
        mView.setAdListener(mAdListener);
        mTvMessage = (TextView)act.findViewById(R.id.tvAdsMessage);

        new CLoadAdsThread().start();
    }

    @Override
    public void load() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mView.loadAd(adRequest);
    }

    @Override
    public void showMessage() {
        mTvMessage.setVisibility(View.VISIBLE);
    }
}
