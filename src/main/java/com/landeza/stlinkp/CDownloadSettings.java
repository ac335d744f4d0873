/*
 * Keeps the download options (full-memory flag, target file path or document Uri, and an address
 * range) in one shared instance backed by the default shared preferences. The instance loads the
 * stored values when it is first requested. Setters change only memory until save writes
 * everything back.
 */
package com.landeza.stlinkp;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

public class CDownloadSettings {

    private     static CDownloadSettings sDownloadSettings=null;

    /**
     * Changing these key strings makes load miss values saved earlier and fall back to the
     * defaults.
     */
    private     final static String KEY_PREF_IS_FULL_MEMORY = "DownloadSettings.IsFullMemory";
    private     final static String KEY_PREF_FILE_PATH = "DownloadSettings.FilePath";
    private     final static String KEY_PREF_FILE_URI = "DownloadSettings.FileUri";
    private     final static String KEY_PREF_ADDRESS_FROM = "DownloadSettings.AdrdessFrom";
    private     final static String KEY_PREF_ADDRESS_TO = "DownloadSettings.AdrdessTo";
    private     final static String DEF_FILE_PATH="/sdcard/stlinkp/downloads/1.hex";

    private boolean  mIsFullMemory=true;
    private long     mAddressFrom;
    private long     mAddressTo;
    private String mFilePath;
    private Uri mFileUri;

    private     CDownloadSettings()
    {
        load();
    }

    /**
     * Creates and loads the instance on first call, so CGeneral.context must be set before then;
     * later calls return the same object without reloading.
     */
    public      static CDownloadSettings    getInstance(){
        if(sDownloadSettings==null) {
            sDownloadSettings=new CDownloadSettings();
        }
        return sDownloadSettings;
    }

    /**
     * Defaults are whole memory, the default path and the range 0x8000000 to 0x8001000, which
     * spans 0x1000 = 4096 bytes. The Uri is read only when CGeneral.isSafUse is set and a value
     * was stored; a string that fails to parse leaves mFileUri unchanged.
     */
    private     void  load(){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(CGeneral.context);
        this.mIsFullMemory = sharedPref.getBoolean(KEY_PREF_IS_FULL_MEMORY, true);
        this.mFilePath = sharedPref.getString(KEY_PREF_FILE_PATH, DEF_FILE_PATH);
        this.mAddressFrom = sharedPref.getLong(KEY_PREF_ADDRESS_FROM, 0x8000000L);
        this.mAddressTo = sharedPref.getLong(KEY_PREF_ADDRESS_TO, 0x8001000L);
        if(CGeneral.isSafUse && sharedPref.contains(KEY_PREF_FILE_URI)) {
            String fileUri=sharedPref.getString(KEY_PREF_FILE_URI, null);
            if (fileUri!=null) try {
                this.mFileUri =Uri.parse(fileUri); }
            catch (Exception e) {
            }
        }
    }

    public      void    save(){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CGeneral.context).edit();
        editor.putBoolean(KEY_PREF_IS_FULL_MEMORY, this.mIsFullMemory);
        editor.putString(KEY_PREF_FILE_PATH, this.mFilePath);
        editor.putLong(KEY_PREF_ADDRESS_FROM, this.mAddressFrom);
        editor.putLong(KEY_PREF_ADDRESS_TO, this.mAddressTo);
        // A null Uri is not written, so an earlier stored Uri stays in preferences and the next
        // load restores it.
        if(this.mFileUri != null) editor.putString(KEY_PREF_FILE_URI, this.mFileUri.toString());
        // commit writes synchronously before returning.
        editor.commit();
    }

    public      void    setIsFullMemory(boolean isFullMemory){
        this.mIsFullMemory = isFullMemory;
    }

    public      boolean isFullMemory(){
        return this.mIsFullMemory;
    }

    public      void    setFilePath(String filePath){
        this.mFilePath = filePath;
    }

    public      String  getFilePath(){
        return this.mFilePath;
    }

    public      void    setFileUri(Uri fileUri){
        this.mFileUri = fileUri;
    }

    public      Uri   getFileUri() {
        return this.mFileUri;
    }

    public      long   getAddressFrom(){
        return this.mAddressFrom;
    }

    public      long   getAddressTo(){
        return this.mAddressTo;
    }

    public      void    setAddressFrom(long addressFrom){
        this.mAddressFrom = addressFrom;
    }

    public      void    setAddressTo(long addressTo){
        this.mAddressTo = addressTo;
    }
}
