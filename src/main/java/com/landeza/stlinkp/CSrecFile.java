/*
 * Reads and writes Motorola S-record text, one record per line. fillPageList parses each line into
 * a reused inner record and packs the data of consecutive S1/S2/S3 records into fixed-size memory
 * pages appended to mPageList. A page is closed when it is full, when the next record's address
 * leaves a gap, or when input ends. writeData goes the other way, cutting a byte block into S3
 * records of up to 16 data bytes and writing each record's text form as one line through mWriter.
 */
package com.landeza.stlinkp;

import android.net.Uri;

public class CSrecFile extends CTextFirmwareFile{

    private static final String FORMAT_NAME = "Motorola SRec";

    /**
     * Both constructors hand the source to the base class and then tag the file with the format
     * name.
     */
    public CSrecFile(String aFileName) {
        super(aFileName);
        mFormatName = FORMAT_NAME;
    }

    public CSrecFile(Uri aUri, IFileFromUriResolver aUriResolver) {
        super(aUri, aUriResolver);
        mFormatName = FORMAT_NAME;
    }

    public class CSRecord extends CSingleRecord{
        public static final byte REC_TYPE_S1 = 0x01;
        public static final byte REC_TYPE_S2 = 0x02;
        public static final byte REC_TYPE_S3 = 0x03;
        public static final byte REC_TYPE_S4 = 0x04;
        public static final byte REC_TYPE_S5 = 0x05;
        public static final byte REC_TYPE_S6 = 0x06;
        public static final byte REC_TYPE_S7 = 0x07;
        public static final byte REC_TYPE_S8 = 0x08;
        public static final byte REC_TYPE_S9 = 0x09;

        public CSRecord() {
            super();
            // The count field is one byte (at most 255) and includes the address and checksum, so
            // 256 bytes always holds a record's data.
            Data = new byte[256];
            Address = 0;
            DataLen = 0;
        }

        public CSRecord(byte aRecType) {
            this();
            RecType = aRecType;
        }

        private byte getFieldLength() {
            // Counts the address bytes, the data and one checksum byte; an S3 record with 16 data
            // bytes gives 4+16+1=21 (0x15).
            return (byte) (getAdrSize() + DataLen + 1);
        }

        @Override
        public boolean fillFromString(String aStr) {
            aStr = aStr.trim();
            // Ten characters is the shortest possible record: "S", type digit, two count chars,
            // four address chars and two checksum chars.
            if (aStr.length() < 10) {
                return false;
            }
            if (!aStr.startsWith("S")) {
                return false;
            }
            
            // remove "S" and convert remaining string to chars array
            mCharArr = aStr.substring(1).toUpperCase().toCharArray();
            // check chars
            for (int i=0; i<mCharArr.length; i++) {
                // After upper-casing, only 0-9 and A-F pass, so lower-case hex is accepted and any
                // other character rejects the whole line.
                if ((mCharArr[i] < '0') || (mCharArr[i] > '9')) {
                    if ((mCharArr[i] < 'A') || (mCharArr[i] > 'F')) {
                        return false;
                    }
                }
            }
            
            // read
            mCurPos = 0;
            mCS = 0;
            // RecType
            char tChar = getChar();
            if ((tChar < '0') || (tChar > '9')) {
                return false;
            }
            // RecType must be set before getAdrSize is called below, because the address width
            // depends on it.
            RecType = (byte)(tChar - '0');
            // FldLen
            int tFldLen = YarConverter.ByteToUInt(getByte());
            int tAdrSize = getAdrSize();
            // The count must at least cover the address and the checksum byte; anything less would
            // give a negative DataLen.
            if (tFldLen < tAdrSize+1) {
                return false;
            }
            // The first three chars are the type digit and the count, so the rest must hold
            // count*2 hex chars; longer lines pass and the extra is not read.
            if ((tFldLen * 2) > mCharArr.length-3) {
                return false;
            }
            // Address
            int tAddress = 0;
            // The address is big-endian, so S1 chars "1234" give 0x1234.
            for (int i=0; i<tAdrSize; i++) {
                tAddress <<= 8;
                tAddress |= YarConverter.ByteToUInt(getByte());
            }
            Address = tAddress;
            // Data
            DataLen = tFldLen - tAdrSize - 1;
            for (int i=0; i<DataLen; i++) {
                Data[i] = getByte();
            }
            // CS: read it so that it is added to the running sum
            getByte();
            // The checksum is the one's complement of the low byte of the other bytes' sum, so
            // including it makes a valid line sum to 0xFF in its low byte.
            if ((mCS & 0xFF) != 0xFF) {
                return false;
            }            
            return true;
        }

        private int getAdrSize() {
            // Types without their own case, such as S0 and S4, fall back to a 2-byte address.
            switch (RecType) {
                case REC_TYPE_S1:
                case REC_TYPE_S5:
                case REC_TYPE_S6:
                case REC_TYPE_S9:
                    return 2;
                case REC_TYPE_S2:
                case REC_TYPE_S8:
                    return 3;
                case REC_TYPE_S3:
                case REC_TYPE_S7:
                    return 4;
                default:
                    return 2;
            }
        }

        /**
         * Sums the count, each address byte from low to high, and the data. Example: S1, address
         * 0x0010, one byte 0x55: count 4, sum 4+0x10+0x00+0x55 = 0x69, checksum 0x96.
         */
        private int calcCS() {
            byte tFldLen = getFieldLength();
            int tAddr = Address;
            int tCS = tFldLen;
            for (int i=0; i<getAdrSize(); i++) {
                tCS += tAddr & 0xFF;
                tAddr >>= 8;
            }
            for (int i=0; i<DataLen; i++) {
                // Data bytes are signed, but a negative byte only changes bits above the low byte,
                // and the mask below drops them.
                tCS += Data[i];
            }
            tCS &= 0xFF;
            tCS = tCS ^ 0xFF;
            return tCS;
        }

        @Override
        public String toString() {
            String res = "S" + String.format("%1$d", RecType);
            res += String.format("%1$02X", getFieldLength());
            // Pads the address to 2, 3 or 4 bytes of hex, matching the width the parser expects
            // for this type.
            switch (getAdrSize()) {
                case 2: res += String.format("%1$04X", Address); break;
                case 3: res += String.format("%1$06X", Address); break;
                case 4: res += String.format("%1$08X", Address); break;
            }
            for (int i=0; i<DataLen; i++) {
                // A negative byte is printed by Formatter as its unsigned value, so each data byte
                // always yields exactly two hex digits.
                res += String.format("%1$02X", Data[i]);
            }
            res += String.format("%1$02X", calcCS());
            return res;
        }
    }

    @Override
    public void fillPageList() {
        mPageList.clear();
        
        String tStr = "";
        boolean stopReading = false;
        boolean pageStarted = false;
        CMemPage tCurPage = null;
        CMemPage tPageToAdd = null;
        int tCurPageLen = 0;
        // One record object is refilled for every line, so its Data must be copied into a page
        // before the next line is parsed.
        CSRecord rec = new CSRecord();
        
        while (!stopReading) {
            tStr = getNextString();
            // End of input: a page still being filled is stored with its current length.
            if (tStr == null) {
                // add last started page
                if (pageStarted) {
                    tCurPage.Length = tCurPageLen;
                    mPageList.add(tCurPage);
                }
                stopReading = true;
                continue;
            }
            // Lines that fail to parse and records of other types add no data, but they still go
            // through the full-page and pending-page steps below.
            boolean resOk = rec.fillFromString(tStr);
            if (resOk) {
                switch (rec.RecType) {
                    case CSRecord.REC_TYPE_S1:
                    case CSRecord.REC_TYPE_S2:
                    case CSRecord.REC_TYPE_S3:
                        // check if we have started reading new page
                        if (!pageStarted) {
                            // A new page takes the address of the first data record placed in it.
                            tCurPage = new CMemPage(mMemPageSize);
                            tCurPageLen = 0;
                            tCurPage.Address = rec.Address;
                            pageStarted = true;
                        }
                        // check if we can add record into current page
                        if ((tCurPage.Address + tCurPageLen == rec.Address) && 
                                (rec.DataLen + tCurPageLen <= tCurPage.getPageSize())) {
                            // The record continues the page directly and fits, so its bytes are
                            // appended.
                            System.arraycopy(rec.Data, 0, tCurPage.Data, tCurPageLen, rec.DataLen);
                            tCurPageLen += rec.DataLen;
                        } else if (tCurPage.Address + tCurPageLen != rec.Address) {
                            // finish writing current page and start new
                            tCurPage.Length = tCurPageLen;
                            // An address gap closes the current page; it is queued in tPageToAdd,
                            // and a new page starts with this record's data at the record's
                            // address.
                            CMemPage tmpPage = new CMemPage(mMemPageSize);
                            tmpPage.Address = rec.Address;
                            System.arraycopy(rec.Data, 0, tmpPage.Data, 0, rec.DataLen);
                            tCurPageLen = rec.DataLen;
                            // store finished page to add
                            tPageToAdd = tCurPage;
                            tCurPage = tmpPage;
                        } else {
                            // put a part of current record into current page
                            // and put another record into another pages
                            // write some bytes into page
                            int tWrittenBytes = 0;
                            // This case is a contiguous record that overflows the page. Example:
                            // page size 1024 and length 1016, 16-byte record: 8 bytes fill this
                            // page, the page is stored, and a new page at address+8 gets the other
                            // 8.
                            int tBytesToWrite = tCurPage.getPageSize() - tCurPageLen;
                            System.arraycopy(rec.Data, 0, tCurPage.Data, tCurPageLen, tBytesToWrite);
                            tWrittenBytes += tBytesToWrite;
                            tCurPageLen += tBytesToWrite;
                            int tRecBytesLeft = rec.DataLen - tBytesToWrite;
                            int curAddr = rec.Address + tBytesToWrite;
                            // write left bytes into next pages
                            while (tRecBytesLeft > 0) {
                                // prepare and write
                                tCurPage.Length = tCurPageLen;
                                mPageList.add(tCurPage);
                                tCurPage = new CMemPage(mMemPageSize);
                                tCurPage.Address = curAddr;
                                // Each following page takes at most mMemPageSize bytes of what is
                                // left of the record.
                                if (tRecBytesLeft <= mMemPageSize) {
                                    tBytesToWrite = tRecBytesLeft;
                                } else {
                                    tBytesToWrite = mMemPageSize;
                                }
                                System.arraycopy(rec.Data, tWrittenBytes, tCurPage.Data, 0, tBytesToWrite);
                                tWrittenBytes += tBytesToWrite;
                                tRecBytesLeft -= tBytesToWrite;
                                curAddr += tBytesToWrite;
                                tCurPageLen = tBytesToWrite;                            
                            }
                        }
                    break;
                }
            }
            if (pageStarted) {
                boolean addPageToList = false;
                // check if page is filled enough
                if (tCurPageLen == tCurPage.getPageSize() ) {
                    addPageToList = true;
                }
                // finish full page
                if (addPageToList) {
                    tCurPage.Length = tCurPageLen;
                    tPageToAdd = tCurPage;
                    pageStarted = false;
                }
            }
            // add finished page
            if (tPageToAdd != null) {
                // Queued pages are added only after the current line is processed, which keeps
                // pages in file order.
                mPageList.add(tPageToAdd);
                tPageToAdd = null;                                        
            }
        }//while (!stopReading)
    }

    @Override
    public void writeData(int aAddress, byte[] aData, int aDataCount) {
        // RecCount with 16 bytes of data
        int tRecCount = aDataCount / 16 + (aDataCount % 16 == 0 ? 0 : 1);
        // tToAddr is the exclusive end address and is used to size the last record.
        int tToAddr = aAddress + aDataCount;
        CSRecord tRec = new CSRecord(CSRecord.REC_TYPE_S3);
        tRec.DataLen = 16;
        // write all records
        int tSrcDataPos = 0;
        for (int i=0; i<tRecCount; i++) {
            // correct bytes count if it is last record
            if (i == tRecCount-1) {
                // aAddress has advanced 16 per record, so for 40 bytes (3 records) the last gets
                // 40-32 = 8 bytes.
                tRec.DataLen = tToAddr - aAddress;
            }
            // copy address and data
            tRec.Address = aAddress;
            System.arraycopy(aData, tSrcDataPos, tRec.Data, 0, tRec.DataLen);
            // write record
            writeRecord(tRec);
            // prepare new  data
            aAddress += 16;
            tSrcDataPos += 16;
        }        
    }

    /**
     * A write failure does not propagate; it is only recorded through setWriteError, and later
     * records are still attempted.
     */
    private void writeRecord(CSRecord aRec) {
        String tStr = aRec.toString();
        try {
            mWriter.write(tStr);
            mWriter.newLine();
        } catch (Exception e) {
            setWriteError();
        }
    }
}
