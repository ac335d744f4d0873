/*
 * Keeps the SWO port choice and the target system frequency. Both are loaded from the default
 * shared preferences when getInstance first runs, so CGeneral.context must be set by then. The
 * setters change only the values in memory; save writes both back asynchronously with apply.
 */
package com.landeza.stlinkp;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Singleton holding the SWO viewer settings, kept in the default shared preferences.
 */
public class CSwoSettings {
    private static final String KEY_PREF_PORT = "SWO:port";
    private static final String KEY_PREF_SYSTEM_FREQUENCY = "SWO:sysfreq";

    private static CSwoSettings sSwoSettings = null;

    // spinner position: 0 - all ports, n - port n-1
    private int mPort;
    private int mSystemFrequency;

    public static CSwoSettings getInstance() {
        if (sSwoSettings == null)
            sSwoSettings = new CSwoSettings();
        return sSwoSettings;
    }

    private CSwoSettings() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(CGeneral.context);
        mPort = sharedPref.getInt(KEY_PREF_PORT, 0);
        // Without stored values, the port is 0 (all ports) and the frequency is 72000000 Hz.
        mSystemFrequency = sharedPref.getInt(KEY_PREF_SYSTEM_FREQUENCY, 72000000);
    }

    public void save() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CGeneral.context).edit();
        editor.putInt(KEY_PREF_PORT, mPort);
        editor.putInt(KEY_PREF_SYSTEM_FREQUENCY, mSystemFrequency);
        editor.apply();
    }

    public int getPort() { return mPort; }
    public void setPort(int port) { mPort = port; }
    public int getSystemFrequency() { return mSystemFrequency; }
    public void setSystemFrequency(int hz) { mSystemFrequency = hz; }
}
