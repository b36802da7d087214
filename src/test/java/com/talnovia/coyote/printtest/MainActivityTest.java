/*
 * Drives MainActivity and usbServer under Robolectric by clicking buttons and filling fields. It
 * then checks toasts, progress-dialog messages, widget state, and what the StandInPrinter
 * recorded: its command list, its '*'-separated config string, printed labels and firmware. Most
 * tests launch through Start with a mode name and take the printer from StandInPrinter.current.
 * The first test and the usbServer tests plug a printer in themselves before building the
 * activity.
 */
package com.talnovia.coyote.printtest;

import android.app.ProgressDialog;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.talnovia.coyote.printtest.cdf.PcxHeader;
import com.talnovia.coyote.printtest.standin.StandInPrinter;
import com.talnovia.coyote.printtest.standin.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private StandInPrinter printer;

    /**
     * how is one of none, refused or granted here; the printer is read only after the launch has
     * completed.
     */
    private void start(String how) {
        activity = Start.launch(how);
        printer = StandInPrinter.current;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs whatever the click posted to the main thread before any assertion looks at
        // toasts or views.
        ShadowLooper.idleMainLooper();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String text(int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private boolean checked(int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    private String dialog() {
        return shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /**
     * Fields are indexed from 0 in the config split on '*'; setField rewrites one field and joins
     * the rest back unchanged.
     */
    private String field(int n) {
        return printer.config.split("\\*")[n];
    }

    private void setField(int n, String value) {
        String[] fields = printer.config.split("\\*");
        fields[n] = value;
        printer.config = String.join("*", fields);
    }

    @Test
    public void startOpensPrinterAndReadsConfiguration() {
        // Plugging in before the activity is built lets it find the printer as it starts.
        printer = StandInPrinter.plugIn(RuntimeEnvironment.getApplication(), true);
        setField(24, "0040");
        setField(26, "-024");
        setField(11, "1");
        setField(30, "0");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Offsets map from config to fields with a factor of 8, so 0040 gives 5 and -024 gives -3.
        // Field 11 at 1 checks cutter on, and field 30 at 0 checks tear-off off.
        assertEquals("5", text(R.id.tearoff));
        assertEquals("-3", text(R.id.cutter_offset));
        assertTrue(checked(R.id.cutter_on) && !checked(R.id.cutter_off));
        assertTrue(checked(R.id.tearoff_off) && !checked(R.id.tearoff_on));
        assertEquals("^CONFIG", printer.commands.get(0));
    }

    @Test
    public void withoutPrinterEveryActionSaysSo() {
        start("none");
        assertTrue(ShadowToast.showedToast("没有发现打印机，请检查打印机及连接状态！"));
        assertEquals("Failed to access to printer", toast());
        // A non-empty command field lets the raw send button reach the printer check instead of
        // stopping at the empty-command toast shown in rawCommandSendAndClear.
        type(R.id.pple, "N");
        for (int id : new int[]{R.id.H_reset, R.id.media_actions, R.id.sendC, R.id.updata, R.id.downloadFont,
                R.id.saveUpdata, R.id.clean, R.id.sent}) {
            // Resetting before each click ensures the toast checked came from this button.
            ShadowToast.reset();
            click(id);
            assertEquals("未识别到打印机", toast());
        }
    }

    @Test
    public void permissionRefusedThenGrantedByBroadcast() {
        start("refused");
        assertEquals("Permission Denied！", toast());
        // -1 is the value PTK_GetPrinterStatusFromUSB returns before any device is open.
        click(R.id.st);
        assertEquals("-1", toast());

        UsbDevice device = ((UsbManager) activity.getSystemService(UsbManager.class)).getDeviceList().values().iterator().next();
        // Permission is granted on the shadow UsbManager, then the permission broadcast carries
        // the device and the granted flag. Idling lets the receiver run, after which ^CONFIG is
        // the first command recorded.
        shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        activity.sendBroadcast(new Intent("com.usb.sample.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        ShadowLooper.idleMainLooper();
        assertEquals("^CONFIG", printer.commands.get(0));
        click(R.id.st);
        assertEquals("0", toast());
    }

    @Test
    public void printButtonsPlaceText() {
        start("granted");
        click(R.id.center);
        click(R.id.right);
        assertEquals("8", toast());
        click(R.id.Multiple);
        assertEquals(3, printer.labels.size());
        StandInPrinter.TextLine centred = printer.labels.get(0).get(0);
        assertEquals("中华人民共和国", centred.text);
        // Seven CJK characters take 7 * 32 = 224 dots, so centring on 832 gives x = (832 - 224) /
        // 2 = 304, and right alignment against 800 gives 576.
        assertEquals((832 - 7 * 32) / 2, centred.x);
        assertEquals(800 - 7 * 32, printer.labels.get(1).get(0).x);

        // The third label holds the wrapped text. Each line must fit 200 dots at 16 per cell, and
        // lines step down 32 dots from y 50. Joined together they must give back the whole string,
        // leading spaces included, so wrapping neither drops nor repeats anything.
        List<StandInPrinter.TextLine> lines = printer.labels.get(2);
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            StandInPrinter.TextLine line = lines.get(i);
            int cells = 0;
            for (char c : line.text.toCharArray()) {
                cells += c < 0x80 ? 1 : 2;
            }
            assertTrue(cells * 16 <= 200);
            assertEquals(50 + 32 * i, line.y);
            all.append(line.text);
        }
        assertEquals("  111111221546中文464843484hujnkn水电费水电费lnsltjqo5w41tr5中文rewtrw3et1w5ertwe3w65rt5wet1w32", all.toString());
    }

    @Test
    public void statusMediaDetectAndReset() {
        start("granted");
        printer.status = 3;
        click(R.id.st);
        assertEquals("3", toast());
        click(R.id.H_reset);
        assertEquals("等待5S后请重启打印机", toast());
        assertTrue(printer.commands.contains("^RESET"));
        click(R.id.media_actions);
        assertTrue(printer.commands.contains("^MEDIA"));
        // Once the printer is offline, the next media command produces the disconnect toast.
        printer.offline = true;
        click(R.id.media_actions);
        assertEquals("打印机已断开连接！", toast());
    }

    @Test
    public void readConfigurationAndItsErrors() {
        start("granted");
        // With field 10 at 3 and field 14 at 2, reading back fills the peeling offset with 3 and
        // checks peeling on.
        setField(10, "3");
        setField(27, "0036");
        setField(14, "2");
        click(R.id.getTearOff);
        assertEquals("3", text(R.id.peeling_offset));
        assertTrue(checked(R.id.peeling_on));
        assertEquals("获取成功", toast());

        // An empty config and an offline printer each produce their own failure toast.
        printer.config = "";
        click(R.id.getTearOff);
        assertTrue(ShadowToast.showedToast("获取失败"));
        printer.offline = true;
        click(R.id.getTearOff);
        assertTrue(ShadowToast.showedToast("打印机断开连接或者发送失败"));
    }

    @Test
    public void writeConfigurationReadsBack() {
        start("granted");
        // AsyncTask work given to the executor is dropped, so the progress dialog is still the
        // latest dialog when its message is checked.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        type(R.id.tearoff, "-3");
        type(R.id.cutter_offset, "2");
        type(R.id.peeling_offset, "0");
        click(R.id.tearoff_off);
        click(R.id.peeling_on);
        click(R.id.sendC);
        assertEquals("正在配置打印机，请稍候。。。", dialog());
        // Values are written back with the same factor of 8, sign first and padded to four
        // characters, so -3 becomes -024 and 2 becomes 0016. Tear-off off stores 0 in field 30,
        // and peeling on stores 2 in field 14.
        assertEquals("-024", field(24));
        assertEquals("0016", field(26));
        assertEquals("0", field(30));
        assertEquals("2", field(14));

        // Clearing the field first shows that the values really come back from the printer's
        // config.
        type(R.id.tearoff, "");
        click(R.id.getTearOff);
        assertEquals("-3", text(R.id.tearoff));
        assertEquals("2", text(R.id.cutter_offset));
        assertTrue(checked(R.id.tearoff_off) && checked(R.id.peeling_on));
    }

    @Test
    public void writeConfigurationRefusesEmptyFields() {
        start("granted");
        String before = printer.config;
        int[] ids = {R.id.tearoff, R.id.cutter_offset, R.id.peeling_offset};
        String[] toasts = {"撕纸偏移值为空", "切刀偏移值为空", "剥纸偏移值为空"};
        for (int i = 0; i < ids.length; i++) {
            // The cutter offset gets a lone minus sign, which must also count as empty. Each field
            // is refilled with 1 afterwards so the next round reaches the next field's check.
            type(ids[i], i == 1 ? "-" : "");
            click(R.id.sendC);
            assertEquals(toasts[i], toast());
            type(ids[i], "1");
        }
        assertEquals(before, printer.config);
    }

    @Test
    public void onOffBoxesStayExclusive() {
        start("granted");
        int[][] pairs = {{R.id.tearoff_on, R.id.tearoff_off}, {R.id.cutter_on, R.id.cutter_off}, {R.id.peeling_on, R.id.peeling_off}};
        for (int[] pair : pairs) {
            for (int side = 0; side < 2; side++) {
                // Clicking either box of a pair leaves exactly one of the two checked.
                click(pair[side]);
                assertTrue(checked(pair[0]) != checked(pair[1]));
            }
        }
    }

    @Test
    public void storageLists() {
        start("granted");
        click(R.id.getfontlist);
        click(R.id.getformlist);
        assertEquals("获取成功", toast());
        // The first entries are SIMSUN for fonts and FORM1 for forms. The graphics listing is
        // empty, which gives the empty-data toast and an adapter with no items.
        assertEquals("SIMSUN", ((ListView) activity.findViewById(R.id.fontList)).getAdapter().getItem(0));
        assertEquals("FORM1", ((ListView) activity.findViewById(R.id.formList)).getAdapter().getItem(0));
        click(R.id.getgraphicslist);
        assertEquals("数据为空", toast());
        assertEquals(0, ((ListView) activity.findViewById(R.id.graphicsList)).getAdapter().getCount());
    }

    @Test
    public void firmwareUploadAndSave() throws Exception {
        start("granted");
        File file = File.createTempFile("firmware", ".bin");
        // 40000 bytes spans more than two of the engine's 16384-byte chunks, and i * 7 cast to
        // byte makes a varied pattern, so a lost or reordered chunk would fail the array
        // comparison.
        byte[] bytes = new byte[40000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 7);
        }
        Files.write(file.toPath(), bytes);
        click(R.id.updata);
        Start.pick(activity, file);
        assertEquals("请等待打印机READY闪烁，其他两灯熄灭后重启打印机!", dialog());
        click(R.id.saveUpdata);
        assertEquals("重启打印机生效", toast());
        assertArrayEquals(bytes, printer.firmware);

        click(R.id.updata);
        // Picking nothing, or a path that does not exist, ends in the empty-file dialog; the
        // missing path is also named in a toast.
        Start.pick(activity, null);
        assertEquals("未选择文件或文件数据为空！", dialog());
        click(R.id.updata);
        Start.pick(activity, new File("/no/such/firmware.bin"));
        assertEquals("文件路径/no/such/firmware.bin不存在", toast());
        assertEquals("未选择文件或文件数据为空！", dialog());
    }

    @Test
    public void fontDownloadJoinsFontList() throws Exception {
        start("granted");
        File file = new File(Files.createTempDirectory("fonts").toFile(), "MyFont.ttf");
        Files.write(file.toPath(), new byte[]{1, 2, 3, '\r', '\n'});
        click(R.id.downloadFont);
        Start.pick(activity, file);
        assertEquals("请等待打印机打出字体清单，打出清单后字体下载成功！", dialog());
        click(R.id.getfontlist);
        // The font appears in the listing under its file name without the .ttf extension, after
        // SIMSUN.
        assertEquals("MyFont", ((ListView) activity.findViewById(R.id.fontList)).getAdapter().getItem(1));
    }

    @Test
    public void factoryReset() {
        start("granted");
        // The config as first read is the factory state, and clean must restore it exactly after a
        // change.
        String factory = printer.config;
        setField(24, "0080");
        click(R.id.clean);
        assertEquals("重启打印机生效", toast());
        assertEquals(factory, printer.config);
    }

    @Test
    public void rawCommandSendAndClear() {
        start("granted");
        click(R.id.sent);
        assertEquals("指令数据为空", toast());
        // Commands separated by bare \n line breaks still print a label whose first text is hi.
        type(R.id.pple, "N\nA10,10,0,3,1,1,N,\"hi\"\nP1,1\n");
        click(R.id.sent);
        assertEquals("发送成功", toast());
        assertEquals("hi", printer.labels.get(0).get(0).text);
        printer.offline = true;
        click(R.id.sent);
        assertEquals("发送失败", toast());
        click(R.id.clean1);
        assertEquals("", text(R.id.pple));
    }

    @Test
    public void usbServerFindsInterfaces() {
        StandInPrinter.plugIn(RuntimeEnvironment.getApplication(), true);
        // bInterface is true once a printer is plugged in; with nothing attached it is false and a
        // toast is shown.
        assertTrue(Robolectric.buildActivity(usbServer.class).setup().get().bInterface);
    }

    @Test
    public void usbServerWithoutDevice() {
        assertFalse(Robolectric.buildActivity(usbServer.class).setup().get().bInterface);
        assertEquals("未找到设备，请先连接设备!", toast());
    }

    @Test
    public void byte2hexAndPcxHeader() {
        // byte2hex gives two lowercase hex digits per byte, so -1 becomes ff.
        assertEquals("0aff", new String(MainActivity.byte2hex(new byte[]{0x0A, -1})));
        byte[] header = new byte[128];
        // In the PCX header, xMin and yMin at offsets 4 and 6 stay 0, while xMax 99 at offset 8
        // and yMax 49 at offset 10 are inclusive, giving 100 by 50. Palette bytes 255, 0, 0 at
        // offset 16 are expected as opaque red 0xFFFF0000.
        header[0] = 10;
        header[8] = 99;
        header[10] = 49;
        header[16] = (byte) 255;
        PcxHeader pcx = new PcxHeader(header);
        assertEquals(100, pcx.getImageWidth());
        assertEquals(50, pcx.getImageHeight());
        assertEquals(0xFFFF0000, pcx.colorPalette[0]);
    }
}
