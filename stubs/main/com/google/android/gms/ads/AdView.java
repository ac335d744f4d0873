// Stand-in for Google Mobile Ads (not served by Maven Central): only the members the app calls.
// The ad is a plain placeholder: the view shows the word "Ad" once loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {
    private AdListener mAdListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void loadAd(AdRequest request) {
        setText("Ad");
        if (mAdListener != null)
            mAdListener.onAdLoaded();
    }
}
