// Stand-in for Google Mobile Ads (not served by Maven Central): only the members the app calls.
package com.google.android.gms.ads;

public class LoadAdError {
    private final int mCode;
    private final String mMessage;

    public LoadAdError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() { return mCode; }
    public String getMessage() { return mMessage; }
}
