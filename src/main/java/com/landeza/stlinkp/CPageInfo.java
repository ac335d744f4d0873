/*
 * Keeps the connected chip's flash page table as a list of pages, each with start address, size,
 * bank and number, in one shared instance created on first use. Callers fill the table with clear
 * and addPage. They then map an address span to page indices with getRange and add up the sizes of
 * consecutive pages with getRangeSize.
 */
package com.landeza.stlinkp;

import java.util.ArrayList;

/**
 * The flash page table of the connected chip, one shared instance.
 */
public class CPageInfo {
    private static CPageInfo sPageInfo = null;

    private ArrayList<CPage> mPages = new ArrayList<>();

    public class CPage {
        private int mStartAddress;
        private int mSize;
        private int mBank;
        private int mPageNo;

        public CPage(int startAddr, int size, int bank, int pageNo) {
            mStartAddress = startAddr;
            mSize = size;
            mBank = bank;
            mPageNo = pageNo;
        }

        public int getSize() { return mSize; }
        public int getBank() { return mBank; }
        public int getPageNo() { return mPageNo; }
        public String getPageNoStr() { return Integer.toString(mPageNo); }
        /**
         * Banks are stored counting from 0 but shown counting from 1.
         */
        public String getBankStr() { return Integer.toString(mBank + 1); }
        public String getStartAddressStr() { return String.format("0x%08X", mStartAddress); }

        @Override
        public String toString() {
            return "page " + getPageNoStr() + ", bank " + getBankStr() + ", address " + getStartAddressStr() + ", size " + Integer.toString(mSize);
        }
    }

    // indices of the pages holding the first and the last byte, -1 outside the table
    public class CPageRange {
        public int startPageIndex = -1;
        public int endPageIndex = -1;
    }

    public static CPageInfo get() {
        if (sPageInfo == null)
            sPageInfo = new CPageInfo();
        return sPageInfo;
    }

    private CPageInfo() {
    }

    public void clear() {
        mPages.clear();
    }

    public void addPage(int startAddr, int size, int bank, int pageNo) {
        mPages.add(new CPage(startAddr, size, bank, pageNo));
    }

    public int getCount() {
        return mPages.size();
    }

    public CPage getPage(int index) {
        if (index < 0 || index >= mPages.size())
            return null;
        return mPages.get(index);
    }

    private int getPageIndex(int addr) {
        // Addresses are compared as unsigned 32-bit values through long, so pages at 0x80000000
        // and above are found too. When pages overlap, the first one in list order that contains
        // the address wins.
        long a = addr & 0xFFFFFFFFL;
        for (int i = 0; i < mPages.size(); i++) {
            long start = mPages.get(i).mStartAddress & 0xFFFFFFFFL;
            if (a >= start && a < start + mPages.get(i).mSize)
                return i;
        }
        return -1;
    }

    public CPageRange getRange(int addr, int len) {
        CPageRange range = new CPageRange();
        range.startPageIndex = getPageIndex(addr);
        // The end index is that of the last byte, addr + len - 1. For a table of 2K pages from
        // 0x08000000, the span 0x08000000 with len 0x1000 gives indices 0 and 1.
        range.endPageIndex = getPageIndex(addr + len - 1);
        return range;
    }

    public int getRangeSize(int startIndex, int count) {
        int size = 0;
        for (int i = startIndex; i < startIndex + count; i++) {
            CPage page = getPage(i);
            // Indices outside the table add nothing to the size.
            if (page != null)
                size += page.mSize;
        }
        return size;
    }
}
