/*
 * Base for an ads block. Its init, load and showMessage do nothing and isActive is always false,
 * so an instance stays inactive; subclasses can override these methods and report results through
 * the handler given to setEventHandler.
 */
package com.landeza.stlinkp;

import android.content.Context;

/**
 * Base of the ads block: without ads it stays inactive.
 */
public class CAdsViewCustom {
    protected Context mContext;
    protected IAdsViewEventHandler mEventHandler;

    public interface IAdsViewEventHandler {
        void onAdsInitSuccess();
        void onAdsLoadFailed(int code, String message);
        void onAdsLoadSuccess();
    }

    public CAdsViewCustom(Context context) {
        mContext = context;
    }

    public void setEventHandler(IAdsViewEventHandler handler) {
        mEventHandler = handler;
    }

    public boolean isActive() {
        return false;
    }

    public void init() {
    }

    public void load() {
    }

    public void showMessage() {
    }
}
