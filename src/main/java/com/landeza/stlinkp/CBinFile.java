/*
 * Reads and writes a raw binary firmware image that carries no addresses of its own: the start
 * address given to the constructor places the first byte, and every later byte follows
 * contiguously. open reads the file from a path, or from a content URI through the resolver, and
 * splits it into memory pages for the base class's page list. Writing runs rewrite to open the
 * output and reset the position, then writeData calls in ascending address order, then close.
 */
package com.landeza.stlinkp;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * <p>
 *     <b>CBinFile</b>
 * </p>
 *
 */
public class CBinFile extends CFirmwareFile {
    private static final String FORMAT_NAME = "Raw binary";

    /**
     * Address of the first byte in the file, used both for the pages read and as the origin for
     * writing.
     */
    private int mStartAddress;
    //---------- writing ----------
    private OutputStream mWriteStream;
    /**
     * Address the next byte written to the stream will have; rewrite sets it to mStartAddress.
     */
    private int mCurrentAddress;

    //---------- CBinFile:methods ----------
    public CBinFile(String fileName, int startAddress) {
        super(fileName);
        mStartAddress = startAddress;

        mFormatName = FORMAT_NAME;
    }

    public CBinFile(Uri uri, int startAddress, IFileFromUriResolver resolver) {
        super(uri, resolver);
        mStartAddress = startAddress;

        mFormatName = FORMAT_NAME;
    }

    @Override
    public boolean open() {
        mPageList.clear();
        File file = null;
        boolean ok = false;

        file = new File(mFileName);

        // Each read fills at most one page, and the address advances by the bytes actually read,
        // so short reads still give contiguous pages. For example, a page size of 1024, a start of
        // 0x08000000 and a 2500-byte file give pages at 0x08000000, 0x08000400 and 0x08000800 of
        // 1024, 1024 and 452 bytes when each read returns a full buffer.
        byte data[] = new byte[mMemPageSize];

        try {
            InputStream is;

            if(mIsUriScheme)
                is = mUriResolver.getInputStream(mUri);
            else
                is = new FileInputStream(mFileName);

            ok = true;

            // A reading error keeps the pages read so far
            try {
                int len = is.read(data);

                int curAddr = mStartAddress;

                while (len > 0) {
                    CMemPage page = new CMemPage(mMemPageSize);
                    page.Address = curAddr;

                    page.Length = len;
                    System.arraycopy(data, 0, page.Data, 0, len);

                    mPageList.add(page);

                    curAddr += len;
                    len = is.read(data);
                }
            } catch (Exception ex) {
                setLastErrorStr("Error of reading file " + mFileName);
            } finally {
                if (is != null)
                    is.close();
            }
        } catch (Exception ex) {
            ok = false;
            setLastErrorCode(1);
            setLastErrorStr("Cannot open file " + mFileName);
        }

        if(!ok)
            return false;

        // A file that opens but yields no bytes fails with error code 3.
        if(mPageList.isEmpty()) {
            setLastErrorCode(3);
            return false;
        }

        return true;
    }

    @Override
    public void close() {
        // Closes the stream only if rewrite put the object in write mode; a failure to close is
        // recorded as a write error.
        if (mWriteMode) {
            mWriteMode = false;
            try {
                mWriteStream.close();
            } catch (Exception ex) {
                setWriteError();
            }
        }
    }

    @Override
    public String getInfo() {
        String info = "";

        info += "Firmware info:\n";
        info += "path: " + mFileName + "\n";
        info += "format: " + mFormatName + "\n";
        info += "address: " + String.format("0x%08X", mStartAddress);

        return info;
    }

    //---------- writing ----------
    @Override
    public void writeData(int addr, byte []pData, int len) {
        try {
            // Data behind the current position is dropped, and a gap ahead is filled with 0xFF:
            // with the position at 0x08000000 and addr 0x08000010, 16 bytes of 0xFF are written
            // first.
            if(addr < mCurrentAddress)
                return;

            if(addr > mCurrentAddress) {
                int fillSize = addr - mCurrentAddress;
                byte[] fillData = new byte[fillSize];
                Arrays.fill(fillData, (byte)0xFF);
                mWriteStream.write(fillData);
                mCurrentAddress += fillSize;
            }

            mWriteStream.write(pData, 0, len);
            mCurrentAddress += len;
        } catch (Exception ex) {
            setWriteError();
        }
    }

    @Override
    public boolean rewrite() {
        mCurrentAddress = mStartAddress;
        boolean ok = false;

        try {
            if(mIsUriScheme)
                mWriteStream = mUriResolver.getOutputStream(mUri);
            else
                mWriteStream = new FileOutputStream(mFileName);

            ok = true;
        } catch (Exception ex) {
            ok = false;
            setLastErrorStr("Cannot create file " + mFileName);
        }

        mWriteMode = true;
        return ok;
    }
}
