/*
 * An activity that, on creation, builds a CDFPTKAndroidImpl around itself and a message handler,
 * gets the USB manager and scans the attached devices for fixed vendor and product ID pairs. Each
 * matching device is stored in mUsbDevice, and its first two interfaces are saved into Interface1
 * and Interface2, with bInterface recording whether any were found. assignEndpoint sorts an
 * interface's bulk endpoints into the epIn and epOut fields by direction.
 */
package com.talnovia.coyote.printtest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.talnovia.coyote.printtest.cdf.CDFPTKAndroid;
import com.talnovia.coyote.printtest.cdf.CDFPTKAndroidImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class usbServer extends AppCompatActivity {
    private static final String TAG = "UsbHost";

    private UsbEndpoint epIn;
    private UsbEndpoint epOut;

    private UsbDevice mUsbDevice;
    private UsbDeviceConnection mDeviceConnection;
    CDFPTKAndroid cdf;
    private List<byte[]> list=new ArrayList<>();
    UsbManager usbManager;
    private Context applicationContext;
    private UsbInterface Interface1;//第一接口
    private UsbInterface Interface2;//第二接口

    public boolean ifc = false;
    /**
     * Set true once interface 0 or 1 is recorded, and false only when mUsbDevice is null; a device
     * with no interfaces leaves the previous value unchanged.
     */
    public boolean bInterface = false;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler field initializer has already run during construction, so the engine
        // receives a non-null handler.
        cdf = new CDFPTKAndroidImpl(this, handler);
        init();
    }
    private void init() {
        applicationContext = getApplicationContext();
        // getSystemService can return null when the service is unavailable, which enumerataDevice
        // checks before using it.
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        enumerataDevice();
    }
    //枚举设备
    public void enumerataDevice() {

        if (null == usbManager)
            return;
        Log.i(TAG, "usb设备：" + usbManager.toString());
        // The map is keyed by device name, and its values are visited in HashMap order, so when
        // several devices match, whichever is visited last ends up in mUsbDevice.
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (!deviceList.isEmpty()) {
            // deviceList不为空
            Iterator<UsbDevice> iterator = deviceList.values().iterator();
            UsbDevice usbDevice;

            while (iterator.hasNext()) {
                usbDevice = iterator.next();
                // && binds tighter than ||, so each line is one vendor/product pair; for example,
                // vendor 0x0471 with product 0x03 matches through the third line.
                if (usbDevice.getVendorId() == 0x2A63 && usbDevice.getProductId() == 0x01
                        || usbDevice.getVendorId() == 0x0471 && usbDevice.getProductId() == 0x0168
                        || usbDevice.getVendorId() == 0x0471 && usbDevice.getProductId() == 0x03
                        || usbDevice.getVendorId() == 0x03eb && usbDevice.getProductId() == 0x03
                        || usbDevice.getVendorId() == 0x03eb && usbDevice.getProductId() == 0x6119) {
                    mUsbDevice = usbDevice;
                    // Runs once per matching device, overwriting Interface1 and Interface2 from
                    // any earlier match.
                    getDeviceInterface();
                }
            }
        } else {
            // Shown only when no USB device is attached at all; if devices exist but none match,
            // no message appears and mUsbDevice stays as it was.
            Toast.makeText(applicationContext, "未找到设备，请先连接设备!", Toast.LENGTH_LONG).show();
        }
    }
    //获取设备接口
    private boolean getDeviceInterface() {

        if (mUsbDevice != null) {
            for (int i = 0; i < mUsbDevice.getInterfaceCount(); i++) {
                UsbInterface intf = mUsbDevice.getInterface(i);

                // Only indexes 0 and 1 are kept; any further interfaces are skipped.
                if (i == 0) {
                    Interface1 = intf;
                    Log.i(TAG, "成功获得设备接口：" + Interface1.getId());
                    bInterface = true;
                }
                if (i == 1) {
                    Interface2 = intf;
                    Log.i(TAG, "成功获得设备接口--->：" + Interface2.getId());
                    bInterface = true;
                }
            }
        } else {
            Toast.makeText(applicationContext, "UsbDevice实例为空", Toast.LENGTH_SHORT).show();
            bInterface = false;
        }
        return bInterface;
    }
    /**
     * 为设备分配端点，Android数据通信主要是bulk传输
     *
     * @param usbInterface
     */
    private UsbEndpoint assignEndpoint(UsbInterface usbInterface) {

        // When an interface has several bulk endpoints in one direction, the last one scanned is
        // kept.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = usbInterface.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {

                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    epOut = ep;
                    System.out.println("Find the BulkEndpointOut,index:" + i + ",使用端点号：" + epOut.getEndpointNumber());
                } else {
                    epIn = ep;
                    System.out.println("Find the BulkEndpointIn:index:" + i + ",使用端点号：" + epIn.getEndpointNumber());
                }
            }
        }

        // epIn and epOut are not cleared at the start, so endpoints left from an earlier call also
        // prevent this exception.
        if (epOut == null && epIn == null) {
            throw new IllegalArgumentException("not endpoint is founded!");
        }

        // Only the IN endpoint is returned; the OUT endpoint is available only through epOut.
        return epIn;
    }

    /**
     * Lint flags non-static inner Handler classes because they hold a reference to the activity;
     * this annotation silences that warning.
     */
    @SuppressLint("HandlerLeak")

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

        }
    };

}
