/*
 * Exercises CDFPTKAndroidImpl without any USB device. One engine, built with a null context and
 * handler and never opened, covers PTK_textLength's cell arithmetic and the failure values that
 * sends and queries return before openDevice.
 */
package com.talnovia.coyote.printtest.cdf;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CDFPTKAndroidImplTest {

    private final CDFPTKAndroidImpl engine = new CDFPTKAndroidImpl(null, null);

    @Test
    public void textLengthCountsCjkAsTwoCells() {
        // 中A文 is 2 + 1 + 2 cells of 8 * 3 = 24 dots each, so 120; the 6 does not enter the result.
        assertEquals((2 + 1 + 2) * 8 * 3, engine.PTK_textLength(8, 6, 3, "中A文"));
    }

    @Test
    public void callsBeforeTheDeviceIsOpenFail() {
        assertEquals("error", engine.PTK_GetConfig());
        assertEquals("", engine.PTK_GetStorageList(1));
        assertEquals(-1, engine.PTK_GetPrinterStatusFromUSB());
        // The wrapper fails on its first line because PTK_DrawText cannot send.
        assertEquals(-1, engine.PTK_PrintMultipleLinesOfText(0, 0, 0, 200, 8, 0, '6', 1, 1, 'N', "text"));
        assertEquals(-1, engine.PTK_OutputByOrder("N\r\n"));
    }
}
