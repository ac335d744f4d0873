/*
 * Reads and writes Intel HEX text. When reading, fillPageList parses each line into a CHexRecord,
 * tracks the base address from extended segment and extended linear address records, and packs
 * data bytes into consecutive pages until the end-of-file record. When writing, rewrite opens the
 * output and clears the remembered upper address, writeData emits data records with extended
 * linear address records as needed, and close appends the end-of-file record.
 */
package com.landeza.stlinkp;

import android.net.Uri;

/**
 * <p>
 *     <b>CHexFile</b>
 * </p>
 * Intel HEX file: data, end of file, extended segment and extended linear address records.
 */
public class CHexFile extends CTextFirmwareFile {
    private static final String FORMAT_NAME = "Intel HEX";

    public static final byte REC_TYPE_DATA = 0;
    public static final byte REC_TYPE_EOF = 1;
    public static final byte REC_TYPE_EXT_SEGMENT_ADDR = 2;
    public static final byte REC_TYPE_EXT_LINEAR_ADDR = 4;

    // upper half of the address of the last record written, -1 before the first
    private int mWriteUpperAddress;

    public CHexFile(String fileName) {
        super(fileName);
        mFormatName = FORMAT_NAME;
    }

    public CHexFile(Uri uri, IFileFromUriResolver resolver) {
        super(uri, resolver);
        mFormatName = FORMAT_NAME;
    }

    public class CHexRecord extends CSingleRecord {
        public CHexRecord() {
            super();
            Data = new byte[256];
        }

        // ":" count, 16-bit address, type, data, checksum; the sum of all bytes ends in 0x00
        @Override
        public boolean fillFromString(String str) {
            str = str.trim();
            // A valid line is ':' plus an even number of hex digits, so its length is odd. 11 is
            // the shortest: ':' and five bytes for count, address, type and checksum.
            if (str.length() < 11 || !str.startsWith(":") || (str.length() & 1) == 0)
                return false;
            mCharArr = str.substring(1).toUpperCase().toCharArray();
            for (char c : mCharArr) {
                if (Character.digit(c, 16) < 0)
                    return false;
            }
            mCurPos = 0;
            mCS = 0;
            DataLen = YarConverter.ByteToUInt(getByte());
            // The digits must hold exactly the count byte, two address bytes, the type, DataLen
            // data bytes and the checksum; for example, 16 data bytes need 42 digits.
            if (mCharArr.length != (DataLen + 5) * 2)
                return false;
            Address = (YarConverter.ByteToUInt(getByte()) << 8) | YarConverter.ByteToUInt(getByte());
            RecType = getByte();
            for (int i = 0; i < DataLen; i++)
                Data[i] = getByte();
            // The checksum byte is read only so that it is added to mCS; with it included, the low
            // byte of the sum of all bytes must be zero.
            getByte();
            return (mCS & 0xFF) == 0;
        }

        @Override
        public String toString() {
            // Only the low byte of the sum matters, so adding the full Address alongside Address
            // >> 8 still counts the low and high address bytes modulo 256. The checksum is the
            // two's complement of that sum; for example, the end-of-file record gives :00000001FF.
            int cs = DataLen + (Address >> 8) + Address + RecType;
            String res = String.format(":%02X%04X%02X", DataLen, Address & 0xFFFF, RecType);
            for (int i = 0; i < DataLen; i++) {
                res += String.format("%02X", Data[i]);
                cs += Data[i];
            }
            return res + String.format("%02X", -cs & 0xFF);
        }
    }

    @Override
    public void fillPageList() {
        mPageList.clear();
        CHexRecord rec = new CHexRecord();
        CMemPage page = null;
        int baseAddress = 0;
        String str;

        while ((str = getNextString()) != null) {
            if (str.trim().length() == 0)
                continue;
            if (!rec.fillFromString(str)) {
                setLastErrorCode(2);
                setLastErrorStr("Corrupted line: " + str);
                return;
            }
            if (rec.RecType == REC_TYPE_EOF)
                break;
            if (rec.RecType == REC_TYPE_EXT_LINEAR_ADDR)
                baseAddress = ((YarConverter.ByteToUInt(rec.Data[0]) << 8) | YarConverter.ByteToUInt(rec.Data[1])) << 16;
            else if (rec.RecType == REC_TYPE_EXT_SEGMENT_ADDR)
                baseAddress = ((YarConverter.ByteToUInt(rec.Data[0]) << 8) | YarConverter.ByteToUInt(rec.Data[1])) << 4;
            else if (rec.RecType == REC_TYPE_DATA) {
                // the bytes continue the current page while it has room, else a new page starts
                for (int i = 0; i < rec.DataLen; i++) {
                    // The record offset wraps inside its 64K window before the base is added.
                    int address = baseAddress + ((rec.Address + i) & 0xFFFF);
                    // Bytes join the current page only if they follow its last byte and the page
                    // is not full. A gap, or a page already holding mMemPageSize bytes, starts a
                    // new page.
                    if (page == null || page.Address + page.Length != address || page.Length == page.getPageSize()) {
                        page = new CMemPage(mMemPageSize);
                        page.Address = address;
                        mPageList.add(page);
                    }
                    page.Data[page.Length++] = rec.Data[i];
                }
            }
        }
    }

    @Override
    public boolean rewrite() {
        // -1 matches no upper half, so the first data written after rewrite is always preceded by
        // an extended linear address record.
        mWriteUpperAddress = -1;
        return super.rewrite();
    }

    // data records of up to 16 bytes, each preceded by an extended linear address record when its upper half changes
    @Override
    public void writeData(int addr, byte[] buf, int len) {
        CHexRecord rec = new CHexRecord();
        int pos = 0;
        while (pos < len) {
            int address = addr + pos;
            int upper = address >>> 16;
            if (upper != mWriteUpperAddress) {
                mWriteUpperAddress = upper;
                rec.RecType = REC_TYPE_EXT_LINEAR_ADDR;
                rec.Address = 0;
                rec.DataLen = 2;
                rec.Data[0] = (byte) (upper >> 8);
                rec.Data[1] = (byte) upper;
                writeRecord(rec);
            }
            rec.RecType = REC_TYPE_DATA;
            rec.Address = address & 0xFFFF;
            // a record does not cross a 64K boundary
            rec.DataLen = Math.min(Math.min(16, len - pos), 0x10000 - rec.Address);
            System.arraycopy(buf, pos, rec.Data, 0, rec.DataLen);
            writeRecord(rec);
            pos += rec.DataLen;
        }
    }

    @Override
    public void close() {
        // Only an output opened by rewrite gets the end-of-file record, and it is written before
        // super.close closes the writer.
        if (mWriteMode) {
            CHexRecord rec = new CHexRecord();
            rec.RecType = REC_TYPE_EOF;
            writeRecord(rec);
        }
        super.close();
    }

    private void writeRecord(CHexRecord rec) {
        try {
            mWriter.write(rec.toString());
            mWriter.newLine();
        } catch (Exception e) {
            // A failed line sets error code 4 and writing carries on, so the failure shows only
            // through getLastErrorCode.
            setWriteError();
        }
    }
}
