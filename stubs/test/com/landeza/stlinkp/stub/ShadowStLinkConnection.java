// Stand-in: a Robolectric shadow of UsbDeviceConnection that carries the bulk transfers to the
// stand-in ST-Link (CStLinkDevice); the stock shadow cannot answer IN transfers.
package com.landeza.stlinkp.stub;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class ShadowStLinkConnection {
    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return CStLinkDevice.get().isPlugged();
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    /**
     * The timeout is ignored: an IN transfer with no reply pending returns -1 at once, while the
     * real call first waits out the timeout.
     */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        CStLinkDevice device = CStLinkDevice.get();
        if (!device.isPlugged())
            return -1;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
            return device.bulkOut(buffer, offset, length);
        return device.bulkIn(endpoint.getAddress(), buffer, offset, length);
    }
}
