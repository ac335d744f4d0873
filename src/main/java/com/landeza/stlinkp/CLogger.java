package com.landeza.stlinkp;

/**
 * Carries adapter log lines to the screen.
 */
public class CLogger {
    public interface IOnLogStr {
        void onLogStr(String text);
    }
}
