package com.landeza.stlinkp;

/**
 * One block of firmware data: Length bytes of Data at Address.
 */
public class CMemPage {
    public int Address;
    public int Length;
    public byte[] Data;

    public CMemPage(int pageSize) {
        Data = new byte[pageSize];
        Address = 0;
        Length = 0;
    }

    public int getPageSize() {
        return Data.length;
    }
}
