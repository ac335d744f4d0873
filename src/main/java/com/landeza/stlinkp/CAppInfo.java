/*
 * Keeps two app-wide values, the number of successful firmware uploads and the id of the CPU last
 * uploaded to, in one lazily created instance backed by SharedPreferences. init loads both from
 * the preferences, the getters return the in-memory copies, and incUploadSuccessCount updates both
 * and writes them back. Static helpers build text lines for the device, Android and app versions.
 */
package com.landeza.stlinkp;

import android.content.SharedPreferences;
import android.os.Build;

/**
 * <p>
 *     <b>CAppInfo</b>
 * </p>
 *
 */
public class CAppInfo {
    public static final String APP_PREF_SUCCESS_LOAD_COUNT = "app_suc_load_count";
    public static final String APP_PREF_LAST_SUCCESS_CPU_ID = "app_last_suc_cpu_id";

    private static final int DEFAULT_UPLOAD_SUCCESS_COUNT = 0;

    private static CAppInfo sAppInfo = null;

    private int mUploadSuccessCount = DEFAULT_UPLOAD_SUCCESS_COUNT;
    private int mLastSuccessCpuId = 0;
    private SharedPreferences mPref;

    //------------ CAppInfo:methods -------------
    public static CAppInfo getInstance() {
        // The instance is created on the first call; its fields hold defaults of 0 until init
        // runs.
        if(sAppInfo == null)
            sAppInfo = new CAppInfo();

        return sAppInfo;
    }

    private CAppInfo() {

    }

    public void init(SharedPreferences pref) {
        mPref = pref;
        mUploadSuccessCount = mPref.getInt(APP_PREF_SUCCESS_LOAD_COUNT, DEFAULT_UPLOAD_SUCCESS_COUNT);
        mLastSuccessCpuId = mPref.getInt(APP_PREF_LAST_SUCCESS_CPU_ID, 0);
    }

    //Number of successful firmware uploads to CPU
    public int getSuccessUploadCount() {
        return mUploadSuccessCount;
    }

    //Id of last CPU the firmware uploaded ok to
    public int getLastSuccessCpuId() {
        return mLastSuccessCpuId;
    }

    public void incUploadSuccessCount(int cpuId) {
        // Needs init to have stored the preferences first; apply queues the write, while the
        // in-memory values change at once.
        SharedPreferences.Editor edit = mPref.edit();
        mUploadSuccessCount ++;
        edit.putInt(APP_PREF_SUCCESS_LOAD_COUNT, mUploadSuccessCount);

        mLastSuccessCpuId = cpuId;
        edit.putInt(APP_PREF_LAST_SUCCESS_CPU_ID, cpuId);
        edit.apply();
    }

    public static String getModelName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String data = "Device name: ";

        // Avoids repeating the maker: manufacturer "Acme" with model "Acme X1" gives "Device name:
        // Acme X1", and model "X1" gives the same text.
        if (model.startsWith(manufacturer)) {
            data += model;
        } else {
            data += manufacturer + " " + model;
        }

        return data;
    }

    public static String getAndroidVersion() {
        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;
        // For example, SDK level 30 with release "11" gives "Android version: 30 (11)".
        String data = "Android version: " + sdkVersion + " (" + release + ")";

        return data;
    }

    public static String getApplicationVersion() {
        String data = "Application version: " + BuildConfig.VERSION_NAME;
        return data;
    }
}
