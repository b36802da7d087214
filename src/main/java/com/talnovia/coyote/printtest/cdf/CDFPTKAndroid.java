/*
 * Declares the printer-command engine contract that usbServer creates through CDFPTKAndroidImpl,
 * grouped by its own comments into engine control, port, Bluetooth, USB, Wi-Fi, RFID, graphics,
 * form, label setup, text and barcode operations. Most methods return an int. The RFID reads over
 * COM and USB, the config, device-name and storage-list queries return a String. Engine opening
 * and the Wi-Fi connection check return a boolean. A Handler can be supplied to receive messages.
 */
package com.talnovia.coyote.printtest.cdf;

import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

public interface CDFPTKAndroid {

    /**
     * Interface fields are implicitly public static final; the two values differ, so they can tell
     * messages apart by Message.what.
     */
    public final static int 	PTK_MSG_WHAT_WIFICONNECT = 1;
    public final static int 	PTK_MSG_WHAT_READRFIDMSG = 2;
    //打开指令引擎
    public boolean PTK_OpenAtEngine();

    // 关闭指令引擎
    public int PTK_CloseAt();

    /**
     * Declared without public, but interface methods are implicitly public; it replaces the
     * Handler an implementation was given, such as the one usbServer passes to the constructor.
     */
    void setHandler(Handler handler);

    public String getDeviceName();

    /**
     * Takes the same three objects that usbServer's enumeration collects: an interface, the
     * UsbManager and the matched UsbDevice.
     */
    public int openDevice(UsbInterface usbInterface, UsbManager manager, UsbDevice usbDevice);

    /**
     * 所有函数声明
     */

    //打印机端口操作
    public String PTK_GetConfig();


    //蓝牙操作

    public int PTK_ConnectBluetooth(String Address);
    /**
     * Unlike the Bluetooth connect call, this returns nothing, so it gives no status.
     */
    public void PTK_DisconnectBluetooth();

    //USB读写数据
    public int PTK_sendByteByUSB(byte[] data);

    // 启动网络连接
    public void PTK_ConnectWiFi(String address, int localPort);
    /**
     * The only query in the Wi-Fi group; connecting and closing are void.
     */
    public boolean PTK_WIFIIsConnect();
    public void PTK_CloseConnectWiFi();


    // Read RFID
    public String PTK_ReadRFDataCOM(int nDelay, int nAddress, int nFiles);
    /**
     * The COM and USB reads return a String, while the network variant below returns an int and
     * also takes a server address and port.
     */
    public String PTK_ReadRFDataUSB(int nDelay, int nAddress, int nFiles);
    public int PTK_ReadRFTagDataNet(String serverAddr, int serverPort, int nDelay, int nAddress, int nFiles);


    public String PTK_ReadRFIdTagData(int nDelay, int nAddress, int nFiles);
    public int PTK_SetRFID(int work, int ranges, int savemem, int ant, int nTimeOut);

    public int PTK_BinGraphicsList();

    /**
     * The graphic's bytes come as a byte array, with its length passed separately as
     * graphicsLength.
     */
    public int PTK_BinGraphicsDownload(String graphicsName,int graphicsLength,int nParallelPort,byte[] pBGDate);

    public int PTK_PcxGraphicsDownload(String pcxPath, byte[] pCPDate);

    public int PTK_Download();

    public int PTK_FormDownload(String formName);

    /**
     * The font is picked by a single char rather than a name.
     */
    public int PTK_SoftFontDel(char pn);

    public int PTK_FormList();

    public int PTK_ClearBuffer();

    public int PTK_BinGraphicsDel(String name);

    public int PTK_SoftFontList();

    public int PTK_PcxGraphicsDel(String name);

    public int PTK_DrawBinGraphics(int x ,int y ,int wide, int pix,byte[] pBGDate);

    public int PTK_RecallBinGraphics(int x, int y, String graphicsName);

    public int PTK_DownloadFont(String checksum, byte[] pCPDate);

    public int PTK_RenameDownloadFont(int storeType, char fontId, String fontName);

    public int PTK_PcxGraphicsList();

    public int PTK_SetFontGap(int size);

    public int PTK_SetCharSets(int nHanziSelect, String switchs, String EnGlish);

    public int PTK_FormDel(String formName);

    public int PTK_SetCoordinateOrigin(int x, int y);

    /**
     * Takes an Android Bitmap directly, alongside a name string and a rotation value.
     */
    public int PTK_BmpGraphicsDownload(String str, Bitmap qrbmp, int vrotation);

    public int PTK_ExecForm(String formName);

    public int PTK_DownloadInitVar(String formName);

    /**
     * Same parameters as PTK_DefineVariable plus a step string.
     */
    public int PTK_DefineCounter(int id, int maxLen, char order, String step, String prompt);

    public int PTK_DefineVariable(int id, int maxLen, char order, String prompt);

    public int PTK_FormEnd();

    public int PTK_MediaDetect();

    public int PTK_FeedMedia();

    public int PTK_FeedBack();

    public int PTK_SetLabelHeightAuto(int i);

    public int PTK_SetLabelHeight(int len,int i,int j,boolean flag);

    public int PTK_SetLabelWidth(int headLen); //设置起始位置距离

    public int PTK_CutPage(int i);

    public int PTK_Reset();

    public int PTK_advancedReset();

    public int PTK_mmToDots(); //读取打印机DPI解析度

    public int  PTK_DrawWhiteLine(int x, int y, int beginy, int endy);

    public int PTK_textLength(int x, int y, int fontheight, String text);

    public int PTK_DrawDiagonal(int x, int y, int beginx, int beginy, int endx);

    public int PTK_RWRFIDLabelEx(int  x, int y, int widths, int flag, int mode, String password);

    public int PTK_RWRFIDLabel(int x, int y, int widths, int flag, int mode, String password);

    public int PTK_PrintPCX(int x, int y, String pcxPath, byte[] pCPDate);

    public int PTK_DrawPcxGraphics(int x, int y, String pcxName);

    public int PTK_EnableBackFeed();

    public int  PTK_DisableBackFeed();

    public int PTK_EnableErrorReport();

    public int  PTK_DisableErrorReport();

    public int PTK_PrintLabelAuto(int i,int j);

    public int PTK_PrintLabel(int i,int j);

    /**
     * Unlike the two methods below, this takes an extra int z and no lpWCBuffer string.
     */
    public int PTK_DrawAndroidTextExs(int x, int y, int z, float fontheight, int k , String textName,String text);

    /**
     * PTK_DrawAndroidText and PTK_DrawAndroidTextEx have identical signatures.
     */
    public int PTK_DrawAndroidText(int x, int y, float fontheight, int k , String textName, String lpWCBuffer, String text);

    public int PTK_DrawAndroidTextEx(int x, int y, float fontheight, int k , String textName, String lpWCBuffer, String text);

    public int PTK_DrawRectangle(int beginx, int beginy, int endx, int endy, int lineWidth);

    /**
     * Same four coordinates as PTK_DrawLineOr below, differing only by the Xor and Or in the name.
     */
    public int PTK_DrawLineXor(int beginx, int beginy, int endx, int endy);

    public int PTK_DrawLineOr(int beginx,int beginy,int endx,int endy);

    public int PTK_PrintBMP(int x, int y, String str, Bitmap groupbmp, int vrotation);

    public int PTK_EnableFLASH();

    public int PTK_DisableFLASH();

    public int PTK_OutputByOrder(String str);

    /**
     * Takes a float scale factor, unlike PTK_PrintBMP, which takes a name string.
     */
    public int PTK_PrintPhoto(int x, int y, Bitmap bMap, float scal, int vrotation);

    public void PTK_ConfigTearoffOffset(int point);

    public int PTK_SetPrintSpeed(int speed);

    public int PTK_SetDarkness(int darkness);

    public int PTK_PrintConfiguration();

    public int PTK_Print203DpiDemo();

    public int PTK_Print300DpiDemo();

    public String PTK_GetStorageList(int storageChoice);

    public int PTK_ChangePrinterBLName(String setBlueName); // 修改条码打印机蓝牙名字

    public int PTK_ChangePrinterPIN(int setBluePin); //修改蓝牙PIN码

    public int PTK_printerConfig(String cfg); //打印机基本配置
    //打印机端口操作
    public int PTK_ChantgeBaud(int UARTBaudrate);

    public int PTK_SetDirection(String Direction);

    public int PTK_SetFeedbackPort(int feedbackport);

    public int PTK_RFIDCalibration();

    public int PTK_SetPrinterState(char state);

    public int PTK_SetNetworkFeedbackParameter(int port,String ip,int timeout);

    public int PTK_SetRFLabelPWAndLockRFLabel(int work, int ranges, String RWpassword);

    /**
     * Three status queries: over a socket, over USB, and one that names no transport.
     */
    public int PTK_GetPrinterStatusBySocket();

    public int PTK_GetPrinterStatusFromUSB();

    public int PTK_GetPrinterStatus();

    //2d Barcode
    public int PTK_DrawBar2D_MaxiCode(int x ,int y ,int mode, int rot, String content);

    // 打印文字
    public int PTK_DrawText(int px, int py, int rotate, char i, int j, int k, char fontname, String printstr);

    public int PTK_PrintMultipleLinesOfText(int px, int py, int rotate, int width, int height, int lineSpace, char i, int j, int k, char fontname, String printstr);

    // 绘制条形码
    public int PTK_DrawBarcode(int px,int py,int rotate,String barcode_type,int rouse,int wl_ratio,int barcode_height,char readable,String codestr);

    public int PTK_DrawBar2D_HANXIN(int x ,int y , int width, int cell, int rotate, int menu, int encoding, int mask,int format,String str);

    public int PTK_DrawBar2D_QR(int x , int y , int multi, int rotate, int m, int u, int encoding, int masking,int format,String str);

    public int PTK_DrawBar2D_DATAMATRIX(int x ,int y , int multi, int rotate, int ecc, int size, String str);

    public int PTK_DrawBar2D_Pdf417(int x ,int y, int securitylevel, int datacol, int rotate, int datarow, int rowheight, int multi, int width, int readable, int column, int mode, String str);

    public void PTK_CLEAN();

    public void PTK_SAVEUPdata();

    /**
     * A shorter form of PTK_DrawBar2D_QR, taking only position, rotation, multiplier and content.
     */
    public int PTK_DrawBar2D_QREx(int px, int py, int rotate, int multi, String str);
}
