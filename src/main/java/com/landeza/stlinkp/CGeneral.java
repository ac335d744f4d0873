package com.landeza.stlinkp;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

/**
 * Application-wide context, resources and file format names. Set by MainActivity.onCreate.
 */
public class CGeneral {
    public static Context context;
    public static Resources resources;
    // true: files are chosen through the document picker (SAF), false: through OpenFileDialog
    public static boolean isSafUse = true;

    private static final String[] FILE_FORMAT_NAMES = {"Intel HEX", "Motorola S-record", "Binary"};
    // any file may hold a raw binary
    private static final String[] FILE_FORMAT_PATTERNS = {"(?i).*\\.hex", "(?i).*\\.(srec|s19|s28|s37|mot)", ".*"};

    private CGeneral() {
    }

    /**
     * Plain paths to shared storage stop working from Android 10 (scoped storage), so SAF is used there.
     */
    public static void checkSafUse() {
        isSafUse = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static String getResString(int id) {
        return resources.getString(id);
    }

    // 0 - hex, 1 - srec, 2 - bin
    public static String getFileFormatString(int fmt) {
        return FILE_FORMAT_NAMES[fmt];
    }

    public static String getFileFormatPattern(int fmt) {
        return FILE_FORMAT_PATTERNS[fmt];
    }
}
