/*
 * Keeps four on/off options for writing flash in one lazily created shared instance, each wrapped
 * in a CSetting and held in mList in a fixed order. The constructor fills the list and then loads
 * every value from the default shared preferences; save() writes them all back. fix() takes a
 * snapshot of each live value and reset() restores it, so a caller can take a snapshot before an
 * edit and roll back to it. getString() lists the short names of the options that are on, for
 * display.
 */
package com.landeza.stlinkp;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class CWriteFlashSettings {

    /**
     * Built on the first getInstance() call; its constructor reads preferences through
     * CGeneral.context, so that context must be set before then.
     */
    private static CWriteFlashSettings sWriteFlashSettings = null;

    /**
     * Ids matched by setValueById; each one belongs to exactly one CSetting below.
     */
    public final static int SETTING_ERASE_ONLY_NEEDED_PAGES = 1;
    public final static int SETTING_AUTO_REMOVE_READOUT_PROTECTION = 2;
    public final static int SETTING_CONNECTION_UNDER_RESET = 3;
    public final static int SETTING_SET_READOUT_PROTECTION = 4;

    /**
     * The insertion order in the constructor fixes the order used by getString() and getList().
     */
    private ArrayList<CSetting> mList = new ArrayList<>();

    private CSetting mSettingsConnectionUnderReset = new CSetting(SETTING_CONNECTION_UNDER_RESET, "curs", CGeneral.getResString(R.string.cbcap_connection_under_reset));
    private CSetting mSettingsEraseOnlyNeededPages = new CSetting(SETTING_ERASE_ONLY_NEEDED_PAGES, "eonp", CGeneral.getResString(R.string.cbcap_erasepages));
    private CSetting mSettingsAutoRemoveReadoutProtection = new CSetting(SETTING_AUTO_REMOVE_READOUT_PROTECTION, "rrpt", CGeneral.getResString(R.string.cbcap_auto_remove_protection));
    private CSetting mSettingsSetReadoutProtection = new CSetting(SETTING_SET_READOUT_PROTECTION, "srpt", CGeneral.getResString(R.string.cbcap_set_readout_protection));

    /**
     * Holds a live value, a snapshot copied by fix(), and a default that load() uses when the
     * preference key is absent; all three start false.
     */
    public class CSetting {
        private int mId;
        private String mName;
        private String mShortName;
        private boolean mValue = false;
        private boolean mValueFixed = false;
        private boolean mValueDefault = false;
        public CSetting(int id, String shortName, String name) {
            mId = id; mName = name; mShortName = shortName;
        }
        public boolean getValue() { return mValue; }
        public void setValue(boolean value) { mValue = value; }
        public int getId() { return mId; }
        public String getName() { return mName; }
        public String getShortName() { return mShortName; }

        /**
         * Until fix() has run once, reset() sets the value back to false.
         */
        public void fix() { mValueFixed = mValue; }
        public void reset() { mValue = mValueFixed; }

        /**
         * The short name becomes the preference key, e.g. "curs" is stored as "WFS:curs".
         */
        public String getKeyName() { return "WFS:" + mShortName; }

        /**
         * Only load() reads the default, and load() runs once inside the constructor, before any
         * caller can reach this setter.
         */
        public void setDefaultValue(boolean value) { mValueDefault = value; }
        public boolean getDefaultValue() { return mValueDefault; }

    }

    private CWriteFlashSettings() {
        mList.add(mSettingsConnectionUnderReset);
        mList.add(mSettingsEraseOnlyNeededPages);
        mList.add(mSettingsAutoRemoveReadoutProtection);
        mList.add(mSettingsSetReadoutProtection);
        // Must come after the adds, because load() iterates over mList.
        load();
    }

    static public CWriteFlashSettings getInstance() {
        if (sWriteFlashSettings == null)
        {
            sWriteFlashSettings = new CWriteFlashSettings();
        }
        return sWriteFlashSettings;
    }

    public boolean getEraseOnlyNeededPages() { return mSettingsEraseOnlyNeededPages.getValue(); }
    public boolean getAutoRemoveReadoutProtection() { return mSettingsAutoRemoveReadoutProtection.getValue(); }
    public boolean getConnectionUnderReset() { return mSettingsConnectionUnderReset.getValue(); }
    public boolean getSetReadoutProtection() { return mSettingsSetReadoutProtection.getValue(); }

    public void setEraseOnlyNeededPages(boolean bValue) { mSettingsEraseOnlyNeededPages.setValue(bValue); }
    public void setAutoRemoveProtection(boolean bValue) { mSettingsAutoRemoveReadoutProtection.setValue(bValue); }
    public void setConnectionUnderReset(boolean bValue) { mSettingsConnectionUnderReset.setValue(bValue); }

    /**
     * With only "connection under reset" and "set readout protection" on, this yields "curs,
     * srpt". With nothing on, it yields "none".
     */
    public String getString() {
        String resultStr = "";
        int cntSetting = 0;
        for(CSetting setting : mList) {
            if (setting.getValue()) {
                // The post-increment puts ", " before every enabled name except the first.
                if (cntSetting++ > 0) resultStr += ", ";
                resultStr += setting.getShortName();
            }
        }
        if (cntSetting == 0) resultStr = "none";
        return resultStr;
    }

    private void load() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(CGeneral.context);
        for(CSetting setting : mList) {
            // A key that was never saved falls back to the setting's default value.
            setting.setValue(sharedPref.getBoolean(setting.getKeyName(), setting.getDefaultValue()));
        }
    }

    public void save() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CGeneral.context).edit();
        for(CSetting setting : mList) {
            editor.putBoolean(setting.getKeyName(), setting.getValue());
        }
        // commit() writes synchronously before it returns.
        editor.commit();
    }

    public void fix() {
        for(CSetting setting : mList) {
            setting.fix();
        }
    }

    public void reset() {
        for(CSetting setting : mList) {
            setting.reset();
        }
    }

    /**
     * Ids are unique in mList, so at most one setting changes; an unknown id changes nothing.
     */
    public void setValueById(int settingId, boolean value) {
        for(CSetting setting : mList) {
            if (setting.getId() == settingId) setting.setValue(value);
        }
    }

    /**
     * Returns the live list itself, so edits to its CSetting objects change the shared instance.
     */
    public ArrayList<CSetting> getList () { return mList; }

}
