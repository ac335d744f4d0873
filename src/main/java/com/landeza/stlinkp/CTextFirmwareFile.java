/*
 * Handles the stream side of line-based firmware formats. open reads from the file path, or in Uri
 * mode from the resolver's stream, lets the subclass's fillPageList pull lines through
 * getNextString, and closes the reader in a finally block. rewrite opens a writer that subclasses
 * write records to through mWriter, and close closes it. CSingleRecord gives subclasses a hex-pair
 * reader with a running byte sum for checksums.
 */
package com.landeza.stlinkp;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * <p>
 *     <b>CTextFirmwareFile</b>
 * </p>
 * A firmware file of text records, one a line. fillPageList reads the lines with getNextString.
 */
public abstract class CTextFirmwareFile extends CFirmwareFile {
    private BufferedReader mReader;
    protected BufferedWriter mWriter;

    /**
     * One record of hex pairs. getByte adds each byte to the running sum mCS.
     */
    public static abstract class CSingleRecord {
        public byte RecType;
        public int Address;
        public int DataLen;
        public byte[] Data;
        protected char[] mCharArr;
        protected int mCurPos;
        protected int mCS;

        public CSingleRecord() {
        }

        /**
         * Each read advances mCurPos through mCharArr; fillFromString sets both up before parsing.
         */
        protected char getChar() {
            return mCharArr[mCurPos++];
        }

        protected byte getByte() {
            // The high digit comes first, so "3F" gives 0x3F and mCS grows by the unsigned value
            // 63. The characters must already be checked as hex digits, because Character.digit
            // gives -1 otherwise.
            int value = Character.digit(getChar(), 16) << 4;
            value |= Character.digit(getChar(), 16);
            mCS += value;
            return (byte) value;
        }

        public abstract boolean fillFromString(String str);
    }

    public CTextFirmwareFile(String fileName) {
        super(fileName);
    }

    public CTextFirmwareFile(Uri uri, IFileFromUriResolver resolver) {
        super(uri, resolver);
    }

    public abstract void fillPageList();

    protected String getNextString() {
        try {
            // A read error returns null just like the end of the file, so fillPageList stops as it
            // would at the end.
            return mReader.readLine();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean open() {
        // The code is reset first, so a nonzero value after fillPageList means parsing failed.
        setLastErrorCode(0);
        mPageList.clear();
        try {
            InputStream is;
            if (mIsUriScheme)
                is = mUriResolver.getInputStream(mUri);
            else
                is = new FileInputStream(mFileName);
            mReader = new BufferedReader(new InputStreamReader(is));
        } catch (Exception e) {
            setLastErrorCode(1);
            setLastErrorStr("Cannot open file " + mFileName);
            return false;
        }

        try {
            fillPageList();
        } finally {
            // The reader is closed even if fillPageList throws.
            try {
                mReader.close();
            } catch (Exception e) {
                // nothing to do
            }
        }

        if (getLastErrorCode() != 0)
            return false;
        // A file that parsed without error but gave no data counts as empty, with code 3.
        if (mPageList.isEmpty()) {
            setLastErrorCode(3);
            return false;
        }
        return true;
    }

    @Override
    public boolean rewrite() {
        try {
            OutputStream os;
            if (mIsUriScheme)
                os = mUriResolver.getOutputStream(mUri);
            else
                os = new FileOutputStream(mFileName);
            mWriter = new BufferedWriter(new OutputStreamWriter(os));
        } catch (Exception e) {
            setLastErrorStr("Cannot create file " + mFileName);
            return false;
        }
        // Write mode is set only once the writer exists, so close and subclasses know there is
        // output to finish.
        mWriteMode = true;
        return true;
    }

    @Override
    public void close() {
        if (mWriteMode) {
            // Clearing the flag first makes a second close do nothing.
            mWriteMode = false;
            try {
                mWriter.close();
            } catch (Exception e) {
                setWriteError();
            }
        }
    }
}
