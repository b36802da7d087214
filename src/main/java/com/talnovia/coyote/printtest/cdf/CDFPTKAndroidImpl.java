/*
 * Drives a label printer over one claimed USB interface. openDevice keeps the interface's bulk OUT
 * and IN endpoints, and until it succeeds the connection stays null, so every send returns -1 and
 * every query returns null. Label and control methods build text commands, encode them in GBK and
 * push them through send in chunks. Queries add \r\n, read bulk IN packets until one ends in a
 * newline, and hand back the trimmed reply, which queryInt parses. Text layout counts cells
 * locally and emits one text command per line, while the remaining interface methods throw
 * UnsupportedOperationException.
 */
package com.talnovia.coyote.printtest.cdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * The printer-command engine over USB: every command goes out by bulk transfer, and a query reads
 * the printer's reply, which ends in \r\n, over bulk IN. Label commands are line commands ending in
 * \r\n with text in GBK; the queries use the ^ commands listed in the README.
 */
public class CDFPTKAndroidImpl implements CDFPTKAndroid {

    /**
     * Outgoing commands and incoming replies are both encoded and decoded with this charset, so
     * non-ASCII label text reaches the printer as GBK bytes.
     */
    private static final Charset GBK = Charset.forName("GBK");
    /**
     * Milliseconds each bulkTransfer may block, for writes and reads alike.
     */
    private static final int TIMEOUT = 3000;
    /**
     * Most bytes handed to a single bulkTransfer; send splits anything longer.
     */
    private static final int CHUNK = 16384;

    private final Context context;
    private final Handler handler;
    /**
     * Set only after openDevice has found both endpoints; while it is null, send and query fail
     * before touching any endpoint.
     */
    private UsbDeviceConnection connection;
    /**
     * The last bulk OUT and the last bulk IN endpoint seen on the claimed interface.
     */
    private UsbEndpoint epOut, epIn;

    public CDFPTKAndroidImpl(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    public int openDevice(UsbInterface usbInterface, UsbManager manager, UsbDevice usbDevice) {
        // Each failure path below closes what it opened and returns -1, leaving connection null.
        UsbDeviceConnection conn = manager.openDevice(usbDevice);
        if (conn == null) {
            return -1;
        }
        // Passing true lets the claim detach a kernel driver already bound to the interface.
        if (!conn.claimInterface(usbInterface, true)) {
            conn.close();
            return -1;
        }
        // Interrupt and control endpoints are skipped; when an interface has several bulk
        // endpoints in one direction, the last one wins.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = usbInterface.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    epOut = ep;
                } else {
                    epIn = ep;
                }
            }
        }
        // Both directions are required because queries read their replies over bulk IN.
        if (epOut == null || epIn == null) {
            conn.close();
            return -1;
        }
        // The connection is stored only once setup is complete, so send never uses a half-opened
        // device.
        connection = conn;
        return 0;
    }

    /** Sends the bytes in chunks; 0 when all went out, -1 before the device is open or on a failed transfer. */
    private int send(byte[] data) {
        if (connection == null) {
            return -1;
        }
        // Worked example: 40000 bytes go out as 16384, 16384 and 7232, and each chunk is copied
        // into its own array starting at index 0 for the transfer.
        for (int off = 0; off < data.length; off += CHUNK) {
            int n = Math.min(CHUNK, data.length - off);
            byte[] chunk = new byte[n];
            System.arraycopy(data, off, chunk, 0, n);
            // A short or failed transfer stops the loop at once; later chunks are not sent, and
            // bytes already written stay written.
            if (connection.bulkTransfer(epOut, chunk, n, TIMEOUT) != n) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * The whole command is encoded to GBK before chunking; callers append the \r\n terminator
     * themselves.
     */
    private int send(String command) {
        return send(command.getBytes(GBK));
    }

    /** Sends a query and reads the reply up to its \r\n; null when the query could not be sent. */
    private String query(String command) {
        // Before openDevice succeeds this returns null without reaching epIn.
        if (send(command + "\r\n") != 0) {
            return null;
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        // One buffer the size of the endpoint's max packet is reused for every read.
        byte[] buffer = new byte[epIn.getMaxPacketSize()];
        int n;
        // Reading stops at a packet whose last byte is a newline, or when a read times out or
        // fails. A reply split over several packets is joined, and a printer that sends nothing
        // yields an empty string rather than null.
        while ((n = connection.bulkTransfer(epIn, buffer, buffer.length, TIMEOUT)) > 0) {
            reply.write(buffer, 0, n);
            if (buffer[n - 1] == '\n') {
                break;
            }
        }
        // trim drops the trailing \r\n along with any surrounding spaces.
        return new String(reply.toByteArray(), GBK).trim();
    }

    private int queryInt(String command) {
        String reply = query(command);
        // A null reply also lands in the catch, since Integer.parseInt(null) throws
        // NumberFormatException. Both a failed send and a non-numeric reply therefore become -1.
        try {
            return Integer.parseInt(reply);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public String PTK_GetConfig() {
        // The trimmed reply is returned as it came; a query that could not be sent gives the
        // literal string error, and a silent printer gives an empty string.
        String reply = query("^CONFIG");
        return reply == null ? "error" : reply;
    }

    @Override
    public int PTK_printerConfig(String cfg) {
        // cfg is appended unchanged and no reply is read, so 0 only means the bytes went out.
        return send("^SETCONFIG " + cfg + "\r\n");
    }

    @Override
    public String PTK_GetStorageList(int storageChoice) {
        // storageChoice goes into the command as a decimal number; both a failed send and an empty
        // listing come back as an empty string.
        String reply = query("^LIST " + storageChoice);
        return reply == null ? "" : reply;
    }

    @Override
    public int PTK_GetPrinterStatusFromUSB() {
        // The whole trimmed reply must be a decimal integer, otherwise the result is -1; the same
        // holds for ^DOTS below.
        return queryInt("^STATUS");
    }

    @Override
    public int PTK_mmToDots() {
        return queryInt("^DOTS");
    }

    @Override
    public int PTK_MediaDetect() {
        // These ^ control commands return only the write result; no reply is read.
        return send("^MEDIA\r\n");
    }

    @Override
    public int PTK_advancedReset() {
        return send("^RESET\r\n");
    }

    /**
     * The send result is discarded here and in PTK_SAVEUPdata.
     */
    @Override
    public void PTK_CLEAN() {
        send("^FACTORY\r\n");
    }

    @Override
    public void PTK_SAVEUPdata() {
        send("^SAVEFW\r\n");
    }

    @Override
    public int PTK_DownloadFont(String checksum, byte[] pCPDate) {
        // The header carries the checksum text and the data length in bytes, so a five-byte font
        // with checksum ab12 gives ^FONT ab12,5. The raw bytes follow without GBK encoding and are
        // never sent if the header fails.
        if (send("^FONT " + checksum + "," + pCPDate.length + "\r\n") != 0) {
            return -1;
        }
        return send(pCPDate);
    }

    @Override
    public int PTK_sendByteByUSB(byte[] data) {
        return send(data);
    }

    @Override
    public int PTK_OutputByOrder(String str) {
        // No terminator is added, so str must already carry its own line endings.
        return send(str);
    }

    @Override
    public int PTK_ClearBuffer() {
        return send("N\r\n");
    }

    @Override
    public int PTK_SetLabelWidth(int headLen) {
        // headLen is written in decimal, so 832 becomes q832\r\n.
        return send("q" + headLen + "\r\n");
    }

    /** len is the label length and i the gap in dots, j the offset; flag measures the gap as a black mark. */
    @Override
    public int PTK_SetLabelHeight(int len, int i, int j, boolean flag) {
        // Worked example: len 400, gap 24 and offset 0 with flag set give Q400,B24,0\r\n; without
        // flag the B is omitted, giving Q400,24,0\r\n.
        return send("Q" + len + "," + (flag ? "B" : "") + i + "," + j + "\r\n");
    }

    @Override
    public int PTK_DrawText(int px, int py, int rotate, char i, int j, int k, char fontname, String printstr) {
        // Fields are written comma-separated in argument order, with printstr wrapped in double
        // quotes. For example, 10, 10, 0, '3', 1, 1, 'N' and hi give A10,10,0,3,1,1,N,"hi"\r\n.
        return send("A" + px + "," + py + "," + rotate + "," + i + "," + j + "," + k + "," + fontname + ",\"" + printstr + "\"\r\n");
    }

    @Override
    public int PTK_PrintLabel(int i, int j) {
        // i and j are written as given, so one and one become P1,1\r\n.
        return send("P" + i + "," + j + "\r\n");
    }

    /** Width in dots of text in font y, whose ASCII cell is x dots wide, at multiplier fontheight. */
    @Override
    public int PTK_textLength(int x, int y, int fontheight, String text) {
        // Only x, fontheight and text affect the result, and the cell is x * fontheight. For "中A文"
        // with x 8 and multiplier 3 that is 5 cells of 24 dots, or 120.
        return width(text, x * fontheight);
    }

    /** A CJK (non-ASCII) character takes two cells, an ASCII one a single cell. */
    private static int width(String text, int cell) {
        int cells = 0;
        for (int n = 0; n < text.length(); n++) {
            // Counting is per char: code units below 0x80 take one cell and all others two, so a
            // character stored as a surrogate pair counts four.
            cells += text.charAt(n) < 0x80 ? 1 : 2;
        }
        return cells * cell;
    }

    /**
     * Wraps the text into lines no wider than width, in font i whose ASCII cell is height dots wide
     * and a CJK cell twice that square, at multipliers j and k; each line is one text line, the
     * next stepped down by the line's height plus lineSpace.
     */
    @Override
    public int PTK_PrintMultipleLinesOfText(int px, int py, int rotate, int width, int height, int lineSpace, char i, int j, int k, char fontname, String printstr) {
        int start = 0;
        int y = py;
        while (start < printstr.length()) {
            // Every line takes at least one char, even one wider than width, so the outer loop
            // always advances.
            int end = start + 1;
            // The line grows greedily while the next char still fits, with the cell measured as
            // height * j. Height 8 with j 2 gives a 16-dot cell, so a width of 200 holds 12 ASCII
            // chars (192 dots) or 6 CJK ones.
            while (end < printstr.length() && width(printstr.substring(start, end + 1), height * j) <= width) {
                end++;
            }
            // The first failed line returns -1; lines drawn before it have already been sent.
            if (PTK_DrawText(px, y, rotate, i, j, k, fontname, printstr.substring(start, end)) != 0) {
                return -1;
            }
            // The step uses k rather than j: height 8, k 2 and lineSpace 4 move the next line down
            // 2 * 8 * 2 + 4 = 36 dots.
            y += 2 * height * k + lineSpace;
            start = end;
        }
        // An empty printstr sends nothing and still returns 0.
        return 0;
    }

    /**
     * This method and every one below it throw the unchecked UnsupportedOperationException instead
     * of returning an error code, so any caller reaching them gets an exception unless it catches
     * one.
     */
    @Override public boolean PTK_OpenAtEngine() { throw new UnsupportedOperationException(); }
    @Override public int PTK_CloseAt() { throw new UnsupportedOperationException(); }
    @Override public void setHandler(Handler handler) { throw new UnsupportedOperationException(); }
    @Override public String getDeviceName() { throw new UnsupportedOperationException(); }
    @Override public int PTK_ConnectBluetooth(String Address) { throw new UnsupportedOperationException(); }
    @Override public void PTK_DisconnectBluetooth() { throw new UnsupportedOperationException(); }
    @Override public void PTK_ConnectWiFi(String address, int localPort) { throw new UnsupportedOperationException(); }
    @Override public boolean PTK_WIFIIsConnect() { throw new UnsupportedOperationException(); }
    @Override public void PTK_CloseConnectWiFi() { throw new UnsupportedOperationException(); }
    @Override public String PTK_ReadRFDataCOM(int nDelay, int nAddress, int nFiles) { throw new UnsupportedOperationException(); }
    @Override public String PTK_ReadRFDataUSB(int nDelay, int nAddress, int nFiles) { throw new UnsupportedOperationException(); }
    @Override public int PTK_ReadRFTagDataNet(String serverAddr, int serverPort, int nDelay, int nAddress, int nFiles) { throw new UnsupportedOperationException(); }
    @Override public String PTK_ReadRFIdTagData(int nDelay, int nAddress, int nFiles) { throw new UnsupportedOperationException(); }
    @Override public int PTK_SetRFID(int work, int ranges, int savemem, int ant, int nTimeOut) { throw new UnsupportedOperationException(); }
    @Override public int PTK_BinGraphicsList() { throw new UnsupportedOperationException(); }
    @Override public int PTK_BinGraphicsDownload(String graphicsName, int graphicsLength, int nParallelPort, byte[] pBGDate) { throw new UnsupportedOperationException(); }
    @Override public int PTK_PcxGraphicsDownload(String pcxPath, byte[] pCPDate) { throw new UnsupportedOperationException(); }
    @Override public int PTK_Download() { throw new UnsupportedOperationException(); }
    @Override public int PTK_FormDownload(String formName) { throw new UnsupportedOperationException(); }
    @Override public int PTK_SoftFontDel(char pn) { throw new UnsupportedOperationException(); }
    @Override public int PTK_FormList() { throw new UnsupportedOperationException(); }
    @Override public int PTK_BinGraphicsDel(String name) { throw new UnsupportedOperationException(); }
    @Override public int PTK_SoftFontList() { throw new UnsupportedOperationException(); }
    @Override public int PTK_PcxGraphicsDel(String name) { throw new UnsupportedOperationException(); }
    @Override public int PTK_DrawBinGraphics(int x, int y, int wide, int pix, byte[] pBGDate) { throw new UnsupportedOperationException(); }
    @Override public int PTK_RecallBinGraphics(int x, int y, String graphicsName) { throw new UnsupportedOperationException(); }
    @Override public int PTK_RenameDownloadFont(int storeType, char fontId, String fontName) { throw new UnsupportedOperationException(); }
    @Override public int PTK_PcxGraphicsList() { throw new UnsupportedOperationException(); }
    @Override public int PTK_SetFontGap(int size) { throw new UnsupportedOperationException(); }
    @Override public int PTK_SetCharSets(int nHanziSelect, String switchs, String EnGlish) { throw new UnsupportedOperationException(); }
    @Override public int PTK_FormDel(String formName) { throw new UnsupportedOperationException(); }
    @Override public int PTK_SetCoordinateOrigin(int x, int y) { throw new UnsupportedOperationException(); }
    @Override public int PTK_BmpGraphicsDownload(String str, Bitmap qrbmp, int vrotation) { throw new UnsupportedOperationException(); }
    @Override public int PTK_ExecForm(String formName) { throw new UnsupportedOperationException(); }
    @Override public int PTK_DownloadInitVar(String formName) { throw new UnsupportedOperationException(); }
    @Override public int PTK_DefineCounter(int id, int maxLen, char order, String step, String prompt) { throw new UnsupportedOperationException(); }
    @Override public int PTK_DefineVariable(int id, int maxLen, char order, String prompt) { throw new UnsupportedOperationException(); }
    @Override public int PTK_FormEnd() { throw new UnsupportedOperationException(); }
    @Override public int PTK_FeedMedia() { throw new UnsupportedOperationException(); }
    @Override public int PTK_FeedBack() { throw new UnsupportedOperationException(); }
    @Override public int PTK_SetLabelHeightAuto(int i) { throw new UnsupportedOperationException(); }
    @Override public int PTK_CutPage(int i) { throw new UnsupportedOperationException(); }
    @Override public int PTK_Reset() { throw new UnsupportedOperationException(); }
    @Override public int PTK_DrawWhiteLine(int x, int y, int beginy, int endy) { throw new UnsupportedOperationException(); }
    @Override public int PTK_DrawDiagonal(int x, int y, int beginx, int beginy, int endx) { throw new UnsupportedOperationException(); }
    @Override public int PTK_RWRFIDLabelEx(int x, int y, int widths, int flag, int mode, String password) { throw new UnsupportedOperationException(); }
    @Override public int PTK_RWRFIDLabel(int x, int y, int widths, int flag, int mode, String password) { throw new UnsupportedOperationException(); }
    @Override public int PTK_PrintPCX(int x, int y, String pcxPath, byte[] pCPDate) { throw new UnsupportedOperationException(); }
    @Override public int PTK_DrawPcxGraphics(int x, int y, String pcxName) { throw new UnsupportedOperationException(); }
    @Override public int PTK_EnableBackFeed() { throw new UnsupportedOperationException(); }
    @Override public int PTK_DisableBackFeed() { throw new UnsupportedOperationException(); }
    @Override public int PTK_EnableErrorReport() { throw new UnsupportedOperationException(); }
    @Override public int PTK_DisableErrorReport() { throw new UnsupportedOperationException(); }
    @Override public int PTK_PrintLabelAuto(int i, int j) { throw new UnsupportedOperationException(); }
    @Override public int PTK_DrawAndroidTextExs(int x, int y, int z, float fontheight, int k, String textName, String text) { throw new UnsupportedOperationException(); }
    @Override public int PTK_DrawAndroidText(int x, int y, float fontheight, int k, String textName, String lpWCBuffer, String text) { throw new UnsupportedOperationException(); }
    @Override public int PTK_DrawAndroidTextEx(int x, int y, float fontheight, int k, String textName, String lpWCBuffer, String text) { throw new UnsupportedOperationException(); }
    @Override public int PTK_DrawRectangle(int beginx, int beginy, int endx, int endy, int lineWidth) { throw new UnsupportedOperationException(); }
    @Override public int PTK_DrawLineXor(int beginx, int beginy, int endx, int endy) { throw new UnsupportedOperationException(); }
    @Override public int PTK_DrawLineOr(int beginx, int beginy, int endx, int endy) { throw new UnsupportedOperationException(); }
    @Override public int PTK_PrintBMP(int x, int y, String str, Bitmap groupbmp, int vrotation) { throw new UnsupportedOperationException(); }
    @Override public int PTK_EnableFLASH() { throw new UnsupportedOperationException(); }
    @Override public int PTK_DisableFLASH() { throw new UnsupportedOperationException(); }
    @Override public int PTK_PrintPhoto(int x, int y, Bitmap bMap, float scal, int vrotation) { throw new UnsupportedOperationException(); }
    @Override public void PTK_ConfigTearoffOffset(int point) { throw new UnsupportedOperationException(); }
    @Override public int PTK_SetPrintSpeed(int speed) { throw new UnsupportedOperationException(); }
    @Override public int PTK_SetDarkness(int darkness) { throw new UnsupportedOperationException(); }
    @Override public int PTK_PrintConfiguration() { throw new UnsupportedOperationException(); }
    @Override public int PTK_Print203DpiDemo() { throw new UnsupportedOperationException(); }
    @Override public int PTK_Print300DpiDemo() { throw new UnsupportedOperationException(); }
    @Override public int PTK_ChangePrinterBLName(String setBlueName) { throw new UnsupportedOperationException(); }
    @Override public int PTK_ChangePrinterPIN(int setBluePin) { throw new UnsupportedOperationException(); }
    @Override public int PTK_ChantgeBaud(int UARTBaudrate) { throw new UnsupportedOperationException(); }
    @Override public int PTK_SetDirection(String Direction) { throw new UnsupportedOperationException(); }
    @Override public int PTK_SetFeedbackPort(int feedbackport) { throw new UnsupportedOperationException(); }
    @Override public int PTK_RFIDCalibration() { throw new UnsupportedOperationException(); }
    @Override public int PTK_SetPrinterState(char state) { throw new UnsupportedOperationException(); }
    @Override public int PTK_SetNetworkFeedbackParameter(int port, String ip, int timeout) { throw new UnsupportedOperationException(); }
    @Override public int PTK_SetRFLabelPWAndLockRFLabel(int work, int ranges, String RWpassword) { throw new UnsupportedOperationException(); }
    @Override public int PTK_GetPrinterStatusBySocket() { throw new UnsupportedOperationException(); }
    @Override public int PTK_GetPrinterStatus() { throw new UnsupportedOperationException(); }
    @Override public int PTK_DrawBar2D_MaxiCode(int x, int y, int mode, int rot, String content) { throw new UnsupportedOperationException(); }
    @Override public int PTK_DrawBarcode(int px, int py, int rotate, String barcode_type, int rouse, int wl_ratio, int barcode_height, char readable, String codestr) { throw new UnsupportedOperationException(); }
    @Override public int PTK_DrawBar2D_HANXIN(int x, int y, int width, int cell, int rotate, int menu, int encoding, int mask, int format, String str) { throw new UnsupportedOperationException(); }
    @Override public int PTK_DrawBar2D_QR(int x, int y, int multi, int rotate, int m, int u, int encoding, int masking, int format, String str) { throw new UnsupportedOperationException(); }
    @Override public int PTK_DrawBar2D_DATAMATRIX(int x, int y, int multi, int rotate, int ecc, int size, String str) { throw new UnsupportedOperationException(); }
    @Override public int PTK_DrawBar2D_Pdf417(int x, int y, int securitylevel, int datacol, int rotate, int datarow, int rowheight, int multi, int width, int readable, int column, int mode, String str) { throw new UnsupportedOperationException(); }
    @Override public int PTK_DrawBar2D_QREx(int px, int py, int rotate, int multi, String str) { throw new UnsupportedOperationException(); }
}
