package com.landeza.stlinkp;

/**
 * Number conversion helpers.
 */
public class CTools {
    private CTools() {
    }

    // unsigned 16-bit little-endian value
    public static int getUWordFromBytes(byte[] b, int off) {
        return ByteToUInt(b[off]) | (ByteToUInt(b[off + 1]) << 8);
    }

    public static int ByteToUInt(byte b) {
        return b & 0xFF;
    }

    public static int strToInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    // hex text of up to 8 digits without "0x"; def on bad input
    public static long hexStrToInt(String s, long def) {
        s = s.trim();
        if (s.length() == 0 || s.length() > 8)
            return def;
        try {
            return Long.parseLong(s, 16);
        } catch (Exception e) {
            return def;
        }
    }
}
