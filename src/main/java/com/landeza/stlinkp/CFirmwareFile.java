/*
 * Holds the state that firmware file readers and writers share: where the file is (a plain path,
 * or a Uri opened through the resolver), the pages its data is read into, and the last error code
 * and text. Subclasses implement open, close, rewrite and writeData. Pages are created with
 * mMemPageSize bytes at the time of reading, so setMemPageSize has to be called before the file is
 * read. getPageCount and getPage then expose the result.
 */
package com.landeza.stlinkp;

import android.net.Uri;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * <p>
 *     <b>CFirmwareFile</b>
 * </p>
 * A firmware file given by path or by document Uri, read into pages of mMemPageSize bytes.
 * Error codes: 1 - cannot open, 2 - corrupted, 3 - empty, 4 - writing failed.
 */
public abstract class CFirmwareFile {
    public enum Alignment { ALIGN_2, ALIGN_8, ALIGN_32 }

    public interface IFileFromUriResolver {
        InputStream getInputStream(Uri uri);
        OutputStream getOutputStream(Uri uri);
    }

    protected String mFileName;
    protected String mFormatName = "";
    protected ArrayList<CMemPage> mPageList = new ArrayList<>();
    /**
     * This is the default capacity of each page created while reading; alignPages may grow a page
     * beyond it.
     */
    protected int mMemPageSize = 2048;
    protected boolean mIsUriScheme = false;
    protected Uri mUri;
    protected IFileFromUriResolver mUriResolver;
    protected boolean mWriteMode = false;

    private int mLastErrorCode = 0;
    private String mLastErrorStr = "";

    //---------- CFirmwareFile:methods ----------
    public CFirmwareFile(String fileName) {
        mFileName = fileName;
    }

    public CFirmwareFile(Uri uri, IFileFromUriResolver resolver) {
        mUri = uri;
        mUriResolver = resolver;
        mIsUriScheme = true;
        // In Uri mode, the Uri text takes the place of the path in error messages and in getInfo.
        mFileName = uri.toString();
    }

    public abstract boolean open();

    public abstract void close();

    public abstract boolean rewrite();

    public abstract void writeData(int addr, byte[] buf, int len);

    public String getInfo() {
        String info = "";

        info += "Firmware info:\n";
        info += "path: " + mFileName + "\n";
        info += "format: " + mFormatName;

        return info;
    }

    public String getFileName() { return mFileName; }
    public void setMemPageSize(int size) { mMemPageSize = size; }
    public int getPageCount() { return mPageList.size(); }
    public CMemPage getPage(int i) { return mPageList.get(i); }
    public int getLastErrorCode() { return mLastErrorCode; }
    public void setLastErrorCode(int code) { mLastErrorCode = code; }
    public String getLastErrorStr() { return mLastErrorStr; }
    public void setLastErrorStr(String str) { mLastErrorStr = str; }

    protected void setWriteError() {
        // Sets code 4 together with the file name. The code is not reset here, so a single check
        // after writing sees any failure.
        setLastErrorCode(4);
        setLastErrorStr("Error of writing file " + mFileName);
    }

    /**
     * Moves the start of each page down and its end up to the alignment, the added bytes hold fill.
     */
    public void alignPages(Alignment alignment, byte fill) {
        // align is a power of two, so ~(align - 1) clears the low bits: the start rounds down and
        // the end rounds up. For example, a page at 0x08000003 of 5 bytes with ALIGN_8 becomes
        // 0x08000000 to 0x08000008 with Length 8, and its data is copied at offset 3.
        int align = 2;
        if (alignment == Alignment.ALIGN_8) align = 8;
        if (alignment == Alignment.ALIGN_32) align = 32;

        for (CMemPage page : mPageList) {
            int start = page.Address & ~(align - 1);
            int end = (page.Address + page.Length + align - 1) & ~(align - 1);
            // Pages that already sit on the boundaries keep their buffer.
            if (start == page.Address && end - start == page.Length)
                continue;
            // The new buffer is never smaller than the page size, so the page keeps its full
            // capacity.
            byte[] data = new byte[Math.max(page.getPageSize(), end - start)];
            java.util.Arrays.fill(data, fill);
            System.arraycopy(page.Data, 0, data, page.Address - start, page.Length);
            page.Data = data;
            page.Address = start;
            page.Length = end - start;
        }
    }
}
