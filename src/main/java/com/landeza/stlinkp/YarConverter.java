/*
 * Formats an int as eight and a byte as two uppercase hex digits, and reads a byte as unsigned.
 */
package com.landeza.stlinkp;

/**
 * Hex text of register values and bytes.
 */
public class YarConverter {
    private YarConverter() {
    }

    public static String DWordToHex(int v) {
        return String.format("%08X", v);
    }

    public static String ByteToHex(byte b) {
        return String.format("%02X", b & 0xFF);
    }

    public static int ByteToUInt(byte b) {
        return b & 0xFF;
    }
}
