/*
 * Stand-in for the USB connection to the printer: Robolectric puts it in place of
 * UsbDeviceConnection's transfers and hands them to the plugged-in StandInPrinter.
 */
package com.talnovia.coyote.printtest.standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class ShadowPrinterConnection {

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return StandInPrinter.current != null;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            return StandInPrinter.current.receive(buffer, length);
        }
        return StandInPrinter.current.send(buffer, length);
    }
}
