/*
 * Drives a USB label printer through a CDFPTKAndroid engine from one screen. onCreate looks for an
 * attached device whose vendor and product ids are in a fixed list, takes its first interface,
 * asks for USB permission, then opens the device through the engine and loads the printer's
 * configuration into the tear, cut and peel controls. The buttons do several jobs: send typed
 * commands, print sample labels, list stored forms, fonts and graphics, rewrite configuration
 * fields, reset the printer, and pick a file that a background task sends as a firmware update or
 * as a font. The shared STATUS flag gates most printer actions, and upord tells the file task what
 * the picked file is for. Configuration is read and written as one '*'-separated string whose
 * fields sit at fixed positions.
 */
package com.talnovia.coyote.printtest;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ListViewCompat;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.talnovia.coyote.printtest.cdf.CDFPTKAndroid;
import com.talnovia.coyote.printtest.cdf.CDFPTKAndroidImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity is its own listener twice over: its onClick serves only the update button, and its
 * onCheckedChanged keeps the six on/off check boxes paired.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private Button ud, send, clean, clean1, sud, df;
    private EditText tearOffED, command, cutter_et, peel_et;
    private CheckBox tearoff_on, tearoff_off, cutting_on, cutting_off, peeling_on, peeling_off;
    private Context context;
    private ListViewCompat formList, fontList, graphicsList;
    /**
     * These lists are the backing data of the three adapters built in onCreate, and the
     * storage-list listeners add to them directly before notifying the adapter.
     */
    private ArrayList<String> formArraylist, fontArraylist, graphicsArraylist;
    private ArrayAdapter<String> formAdapt, fontAdapt, graphicsAdapt;
    private Button setTearOFF, st;
    private android.app.ProgressDialog dialog1;
    //USB 相关的变量
    private UsbDevice mUsbDevice;
    /**
     * Fetched in onCreate before enumeration, and enumerataDevice returns at once when it is null.
     */
    private UsbManager usbManager;
    /**
     * Set true by getDeviceInterface once the matched device has at least one interface. onCreate
     * only assigns endpoints and asks for permission when it is true.
     */
    public boolean bInterface = false;
    /**
     * upord picks what the file picker result is used for: 0 uploads the chosen file as a firmware
     * update, 1 downloads it as a font. FileDataL is 1 only when the picked file was read and sent.
     */
    int upord = 0, status = 0, STATUS = 0, FileDataL = 0;
    String data = null;
    /**
     * The permission PendingIntent and the receiver's filter both use this action, so the user's
     * answer comes back to mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.usb.sample.USB_PERMISSION";
    private static final String TAG = "UsbHost";
    private UsbDeviceConnection mDeviceConnection;
    /**
     * Interface 0 of the matched device. Its endpoints are assigned, and it is the interface
     * handed to openDevice both in onCreate and in the receiver.
     */
    private UsbInterface Interface1;
    private UsbInterface Interface2;
    /**
     * Filled by assignEndpoint with the last bulk OUT and bulk IN endpoints of the interface it
     * was given.
     */
    private UsbEndpoint epOut, epIn;
    /**
     * Built in onCreate before enumeration. Every printer operation in this class goes through it.
     */
    public CDFPTKAndroid cdf;
    /**
     * Shared by SendFileTask and DownTask. Each one sets its own message, style, icon and cancel
     * behaviour again before showing it, so neither depends on the other's settings.
     */
    private android.app.ProgressDialog dialog;


    /**
     * 复位打印机
     */
    View.OnClickListener H_reset = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // STATUS stays 0 until enumerataDevice matches a supported device, so the reset is
            // refused with a toast before any engine call.
            if (STATUS == 0) {
                Toast.makeText(MainActivity.this, "未识别到打印机", Toast.LENGTH_SHORT).show();
                return;
            }
            // The reset's return value is not checked. The toast asks the user to wait five
            // seconds and then restart the printer.
            cdf.PTK_advancedReset();
            Toast.makeText(MainActivity.this, "等待5S后请重启打印机", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * 介质检测
     */
    View.OnClickListener mediaDetect = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (STATUS == 0) {
                Toast.makeText(MainActivity.this, "未识别到打印机", Toast.LENGTH_SHORT).show();
                return;
            }

            // Only -1 is treated as a lost connection. Any other result gives the user no
            // feedback.
            int status = cdf.PTK_MediaDetect();

            if (status == -1) {
                Toast.makeText(MainActivity.this, "打印机已断开连接！", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * 居中打印
     */
    View.OnClickListener center1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Height, width and a cleared buffer are set before drawing, the same three calls that
            // open each sample label. The width of 832 is also the span used to center the text
            // below.
            cdf.PTK_SetLabelHeight(600, 16, 0, false);
            cdf.PTK_SetLabelWidth(832);
            cdf.PTK_ClearBuffer();
            String S = "中华人民共和国";
            int len = cdf.PTK_textLength(8, 6, 2, S);
            // Centers by halving the spare width. If PTK_textLength returned 432, X = (832 - 432)
            // / 2 = 200. The measurement passes 8, 6, 2 while drawing uses font '6' at 2 by 2, so
            // changing one set of arguments without the other shifts the result.
            int X = (832 - len) / 2;
            Log.e("len:", "" + len);
            cdf.PTK_DrawText(X, 20, 0, '6', 2, 2, 'N', S);
            cdf.PTK_PrintLabel(1, 1);
        }
    };

    /**
     * 多行打印
     */
    View.OnClickListener Multiple1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            cdf.PTK_SetLabelHeight(600, 16, 0, false);
            cdf.PTK_SetLabelWidth(832);
            cdf.PTK_ClearBuffer();
            String sss = "  111111221546中文464843484hujnkn水电费水电费lnsltjqo5w41tr5中文rewtrw3et1w5ertwe3w65rt5wet1w32";
            // The whole mixed Latin and CJK string goes to the engine in one call together with
            // the layout numbers. No splitting is done here.
            cdf.PTK_PrintMultipleLinesOfText(8, 50, 60, 200, 8, 0, '6', 2, 2, 'N', sss);
            cdf.PTK_PrintLabel(1, 1);
        }
    };

    /**
     * 居右打印
     */
    View.OnClickListener right1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Shows the engine's PTK_mmToDots result as a toast before the label is built.
            Toast.makeText(MainActivity.this, "" + cdf.PTK_mmToDots(), Toast.LENGTH_SHORT).show();

            cdf.PTK_SetLabelHeight(600, 16, 0, false);
            cdf.PTK_SetLabelWidth(832);
            cdf.PTK_ClearBuffer();
            String S = "中华人民共和国";
            // Right-aligns by ending the text at 800, 32 short of the 832 width. A measured length
            // of 432 gives X = 800 - 432 = 368.
            int X = 800 - cdf.PTK_textLength(8, 6, 2, S);
            cdf.PTK_DrawText(X, 20, 0, '6', 2, 2, 'N', S);
            cdf.PTK_PrintLabel(1, 1);
        }
    };

    /**
     * 获取打印机状态
     */
    View.OnClickListener stt = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The raw status code is logged and toasted as it is, without being interpreted.
            int status = cdf.PTK_GetPrinterStatusFromUSB();
            Log.e("Printer status", "" + status);
            Toast.makeText(MainActivity.this, "" + status, Toast.LENGTH_SHORT).show();
        }
    };

    int px;
    int dots = 0, tearoff_switch, cutter_switch, peel_switch;
    int tear_Offset, cut_offset, peel_offset;

    /**
     * 发送撕纸\切刀\剥离偏移值
     */
    View.OnClickListener setTearOFFB = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (STATUS == 0) {
                Toast.makeText(MainActivity.this, "未识别到打印机", Toast.LENGTH_SHORT).show();
                return;
            }

            // All three offset texts are read up front. They are validated one at a time below, in
            // tear, cut, peel order, so the toast names the first bad field.
            String to = tearOffED.getText().toString();
            Log.e("TEAROFFSET:", to);
            String co = cutter_et.getText().toString();
            String po = peel_et.getText().toString();

            // Empty text and a lone minus sign are rejected before parseInt, because parseInt
            // cannot read either.
            if (to.equals("") || to.equals("-")) {
                Toast.makeText(MainActivity.this, "撕纸偏移值为空", Toast.LENGTH_SHORT).show();
                return;
            }

            final int tov = Integer.parseInt(to);
            Log.e("TEAROFFSET1:", "" + tov);

            if (co.equals("") || co.equals("-")) {
                Toast.makeText(MainActivity.this, "切刀偏移值为空", Toast.LENGTH_SHORT).show();
                return;
            }

            final int cov = Integer.parseInt(co);

            if (po.equals("") || po.equals("-")) {
                Toast.makeText(MainActivity.this, "剥纸偏移值为空", Toast.LENGTH_SHORT).show();
                return;
            }

            final int pov = Integer.parseInt(po);


            //获取打印机配置信息,以'*'作为分割符
            String configuration = cdf.PTK_GetConfig();
            String[] configData = configuration.split("\\*");

            int tear_switch, cut_switch, peel_switch;
            // A switch is on only when its on box is checked and its off box is not.
            // onCheckedChanged keeps each pair opposite, so normally the first test decides.
            if (tearoff_on.isChecked() && !tearoff_off.isChecked()) {
                tear_switch = 1;
            } else {
                tear_switch = 0;
            }
            if (cutting_on.isChecked() && !cutting_off.isChecked()) {
                cut_switch = 1;
            } else {
                cut_switch = 0;
            }
            if (peeling_on.isChecked() && !peeling_off.isChecked()) {
                // Peeling on is written as 2, while the cut and tear switches use 1. GETConfig
                // reads any nonzero peel value back as on.
                peel_switch = 2;
            } else {
                peel_switch = 0;
            }
            configData[30] = "" + tear_switch;
            configData[11] = "" + cut_switch;
            configData[14] = "" + peel_switch;

            // dots is updated from the px that GETConfig last read, but the offsets below are
            // scaled by dots1, which comes from the configuration just fetched.
            if (px == 2) {
                dots = 8;
            } else if (px == 3) {
                dots = 12;
            } else if (px == 6) {
                dots = 24;
            }

            // Field 10 maps to a scale factor of four times its value: 2 gives 8, 3 gives 12 and 6
            // gives 24. Any other value leaves dots1 at 0, and then every offset written is 0.
            int px1 = Integer.parseInt(configData[10]);
            int dots1 = 0;
            if (px1 == 2) {
                dots1 = 8;
            } else if (px1 == 3) {
                dots1 = 12;
            } else if (px1 == 6) {
                dots1 = 24;
            }

            // "0000" pads non-negative offsets to four digits. "000" formats negatives as a minus
            // sign plus three digits, so both stay four characters wide while the magnitude is
            // below 1000.
            DecimalFormat df = new DecimalFormat("0000");
            DecimalFormat df1 = new DecimalFormat("000");

            String tearoffset_new, cuttingoffset_new, peelingoffset_new;


            // Offsets are typed in the units GETConfig shows, that is the configuration value
            // divided by the factor, so they are multiplied back here. For example, tov 5 with px1
            // 2 gives 5 * 8 = 40, written "0040", and tov -3 gives -24, written "-024".
            if (tov >= 0) {
                tearoffset_new = df.format(tov * dots1);
            } else {
                tearoffset_new = df1.format(tov * dots1);
            }
            if (cov >= 0) {
                cuttingoffset_new = df.format(cov * dots1);
            } else {
                cuttingoffset_new = df1.format(cov * dots1);
            }
            if (pov >= 0) {
                peelingoffset_new = df.format(pov * dots1);
            } else {
                peelingoffset_new = df1.format(pov * dots1);
            }
            configData[24] = tearoffset_new;
            Log.e("TEAROFFSET2:", tearoffset_new);
            configData[26] = cuttingoffset_new;
            configData[27] = peelingoffset_new;

            //将配置信息指令数组转换成原有格式
            String configure = "";
            // Adds a '*' after every field and then cuts off the last one, so fields a, b, c
            // become "a*b*c".
            for (int j = 0; j < configData.length; j++) {
                configure = configure + configData[j] + "*";
            }
            String sendConfiguration = configure.substring(0, configure.lastIndexOf("*"));

            //配置打印机配置信息
            int status = cdf.PTK_printerConfig(sendConfiguration);
            // Any result other than -1 counts as success and starts DownTask. That task only shows
            // a ten-second progress dialog and does not query the printer.
            if (status != -1) {
                new DownTask().execute();
            } else {
                Toast.makeText(MainActivity.this, "设置失败", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * 获取打印机状态
     */
    View.OnClickListener GetStatus = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same behaviour as stt: the raw status code is only logged and toasted.
            int status = cdf.PTK_GetPrinterStatusFromUSB();
            Log.e("Printer status", "" + status);
            Toast.makeText(MainActivity.this, "" + status, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * 获取字体列表
     */
    View.OnClickListener getfontlistLIS = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The adapter was built over fontArraylist, so clearing the adapter empties that list.
            // The names added below become visible once notifyDataSetChanged runs.
            fontAdapt.clear();
            // Storage type 1 is read here for the font list, while the form and graphics listeners
            // pass 0 and 2. The reply is split on commas, and an empty reply leaves the list
            // cleared and shows a toast.
            String fontListstr = cdf.PTK_GetStorageList(1);
            if (fontListstr.length() == 0) {
                Toast.makeText(MainActivity.this, "数据为空", Toast.LENGTH_LONG).show();
                return;
            }
            String[] fontlists = fontListstr.split(",");

            for (int i = 0; i < fontlists.length; i++) {
                fontArraylist.add(fontlists[i]);
            }
            fontAdapt.notifyDataSetChanged();
            Toast.makeText(MainActivity.this, "获取成功", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * 获取表单列表
     */
    View.OnClickListener getFormListLIS = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            formAdapt.clear();

            // Type 0 feeds the form list. The adapter was cleared just before, so an empty reply
            // leaves the list empty.
            String formListStr = cdf.PTK_GetStorageList(0);

            if (formListStr.length() == 0) {
                Toast.makeText(MainActivity.this, "数据为空", Toast.LENGTH_LONG).show();
                return;
            }

            String[] formlists = formListStr.split(",");

            for (int i = 0; i < formlists.length; i++) {
                formArraylist.add(formlists[i]);
            }
            formAdapt.notifyDataSetChanged();
            Toast.makeText(MainActivity.this, "获取成功", Toast.LENGTH_LONG).show();
        }
    };


    /**
     * 获取图像列表
     */
    View.OnClickListener getGraphicsListLIS = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Type 2 feeds the graphics list. Here the adapter is cleared after the fetch rather
            // than before it, which has the same visible effect.
            String GraphicsListStr = cdf.PTK_GetStorageList(2);
            graphicsAdapt.clear();
            if (GraphicsListStr.length() == 0) {
                Toast.makeText(MainActivity.this, "数据为空", Toast.LENGTH_LONG).show();
                return;
            }
            String[] Graphicslists = GraphicsListStr.split(",");

            for (int i = 0; i < Graphicslists.length; i++) {
                graphicsArraylist.add(Graphicslists[i]);
            }

            graphicsAdapt.notifyDataSetChanged();
            Toast.makeText(MainActivity.this, "获取成功", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * 发送自定义字体
     */
    View.OnClickListener downloadF = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (STATUS == 0) {
                Toast.makeText(MainActivity.this, "未识别到打印机", Toast.LENGTH_SHORT).show();
                return;
            } else {
                // upord is set before the picker opens because SendFileTask reads it once the
                // result arrives, and 1 makes it download the file as a font.
                upord = 1;

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // Request code 1 is also used by the firmware picker. The two are told apart by
                // upord, not by the code.
                intent.setType("application/octet-stream");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                MainActivity.this.startActivityForResult(intent, 1);
            }
        }
    };

    /**
     * 确认升级
     */
    View.OnClickListener saveud = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (STATUS == 0) {
                Toast.makeText(MainActivity.this, "未识别到打印机", Toast.LENGTH_SHORT).show();
            } else {
                // The update is committed by the engine call, and the toast says it takes effect
                // after the printer restarts.
                cdf.PTK_SAVEUPdata();
                Toast.makeText(MainActivity.this, "重启打印机生效", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * 恢复出厂设置
     */
    View.OnClickListener cleanb = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (STATUS == 0) {
                Toast.makeText(MainActivity.this, "未识别到打印机", Toast.LENGTH_SHORT).show();
            } else {
                // Same pattern as saveud: one engine call, then a toast telling the user to
                // restart the printer.
                cdf.PTK_CLEAN();
                Toast.makeText(MainActivity.this, "重启打印机生效", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * 清空指令数据
     */
    View.OnClickListener cleanEditText = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            command.setText("");
        }
    };

    /**
     * 发送指令
     */
    View.OnClickListener sendc = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The empty-text check runs before the printer check, so an empty field reports that
            // even when no printer is attached.
            String content = command.getText().toString();
            if (content.equals("")) {
                Toast.makeText(MainActivity.this, "指令数据为空", Toast.LENGTH_SHORT).show();
                return;
            }

            if (STATUS == 0) {
                Toast.makeText(MainActivity.this, "未识别到打印机", Toast.LENGTH_SHORT).show();
                return;
            }

            // Newlines typed in the field become CR LF before sending, so "A\nB" is sent as
            // "A\r\nB". Text without any newline is sent unchanged.
            String str = content;
            Pattern p = Pattern.compile("\n");
            Matcher m = p.matcher(content);
            if (m.find()) // 当查找到有\n时进行替换换行符
                str = m.replaceAll("\r\n");

            // 0 means success, and any other return is reported as a failure.
            int nReturn = cdf.PTK_OutputByOrder(str); // 发送指令函数执行的结果

            Log.e("发送结果", "" + nReturn);
            if (nReturn == 0) {
                Toast.makeText(MainActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(MainActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Binds the views and listeners first, then sets up the engine and USB in order: enumerate,
     * assign endpoints, request permission, and, when permission is already held, open the device
     * and read configuration. The receiver is registered last and handles a permission answer that
     * arrives later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The lists must exist before the adapters below wrap them.
        formArraylist = new ArrayList<>();
        fontArraylist = new ArrayList<>();
        graphicsArraylist = new ArrayList<>();

        //桌面固定按键
        ud = (Button) findViewById(R.id.updata);
        df = (Button) findViewById(R.id.downloadFont);
        sud = (Button) findViewById(R.id.saveUpdata);
        clean = (Button) findViewById(R.id.clean);
        st = (Button) findViewById(R.id.st);

        center = (Button) findViewById(R.id.center);
        right = (Button) findViewById(R.id.right);
        media = (Button) findViewById(R.id.media_actions);
        Multiple = (Button) findViewById(R.id.Multiple);
        reset = (Button) findViewById(R.id.H_reset);

        center.setOnClickListener(center1);
        right.setOnClickListener(right1);
        media.setOnClickListener(mediaDetect);
        reset.setOnClickListener(H_reset);
        Multiple.setOnClickListener(Multiple1);


        st.setOnClickListener(stt);

        // context has to be set before enumerataDevice runs further down, because its no-printer
        // toast uses it.
        context = this;
        ud.setOnClickListener(this);
        df.setOnClickListener(downloadF);
        sud.setOnClickListener(saveud);
        clean.setOnClickListener(cleanb);

        //标签选项夹1
        clean1 = (Button) findViewById(R.id.clean1);
        send = (Button) findViewById(R.id.sent);
        setTearOFF = (Button) findViewById(R.id.sendC);
        getTearOFF = (Button) findViewById(R.id.getTearOff);
        getfontlist = (Button) findViewById(R.id.getfontlist);
        getFormList = (Button) findViewById(R.id.getformlist);
        getGraphicsList = (Button) findViewById(R.id.getgraphicslist);
        command = (EditText) findViewById(R.id.pple);
        tearOffED = (EditText) findViewById(R.id.tearoff);
        cutter_et = (EditText) findViewById(R.id.cutter_offset);
        peel_et = (EditText) findViewById(R.id.peeling_offset);
        tearoff_on = (CheckBox) findViewById(R.id.tearoff_on);
        tearoff_off = (CheckBox) findViewById(R.id.tearoff_off);
        cutting_on = (CheckBox) findViewById(R.id.cutter_on);
        cutting_off = (CheckBox) findViewById(R.id.cutter_off);
        peeling_on = (CheckBox) findViewById(R.id.peeling_on);
        peeling_off = (CheckBox) findViewById(R.id.peeling_off);
        formList = (ListViewCompat) findViewById(R.id.formList);
        graphicsList = (ListViewCompat) findViewById(R.id.graphicsList);
        fontList = (ListViewCompat) findViewById(R.id.fontList);
        // Each adapter wraps its list directly, so the listeners change the list and then call
        // notifyDataSetChanged.
        formAdapt = new ArrayAdapter<String>(this, R.layout.list_item, formArraylist);
        fontAdapt = new ArrayAdapter<String>(this, R.layout.list_item, fontArraylist);
        graphicsAdapt = new ArrayAdapter<String>(this, R.layout.list_item, graphicsArraylist);
        formList.setAdapter(formAdapt);
        fontList.setAdapter(fontAdapt);
        graphicsList.setAdapter(graphicsAdapt);

        clean1.setOnClickListener(cleanEditText);
        send.setOnClickListener(sendc);
        getTearOFF.setOnClickListener(getTearOff);
        getfontlist.setOnClickListener(getfontlistLIS);
        getFormList.setOnClickListener(getFormListLIS);
        getGraphicsList.setOnClickListener(getGraphicsListLIS);
        setTearOFF.setOnClickListener(setTearOFFB);
        // All six boxes share one listener, which keeps each on/off pair opposite.
        tearoff_on.setOnCheckedChangeListener(this);
        tearoff_off.setOnCheckedChangeListener(this);
        cutting_on.setOnCheckedChangeListener(this);
        cutting_off.setOnCheckedChangeListener(this);
        peeling_on.setOnCheckedChangeListener(this);
        peeling_off.setOnCheckedChangeListener(this);

        // One dialog is reused by both background tasks, and each task sets its own text before
        // showing it.
        dialog = new android.app.ProgressDialog(this);
        dialog.setTitle("提示");
        dialog.setMessage("正在下载，请稍候");
        dialog1 = new android.app.ProgressDialog(this);
        dialog1.setTitle("提示");
        dialog1.setMessage("正在升级，待打印机就绪灯闪烁，纸张和碳带灯熄灭时重启打印机");
        //队列
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };

        // The engine has to exist before enumeration, because openDevice and GETConfig below call
        // it.
        cdf = new CDFPTKAndroidImpl(this, handler);
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // Sets mUsbDevice, Interface1, bInterface and STATUS, and everything after this line
        // depends on them.
        enumerataDevice();
        if (bInterface) {//找到了打印机
            assignEndpoint(Interface1);
            // The PendingIntent delivers ACTION_USB_PERMISSION with the user's answer. If
            // permission is already held, the device is opened right away; otherwise mUsbReceiver
            // opens it when permission is granted.
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(MainActivity.this, 0, new Intent(ACTION_USB_PERMISSION), 0);
            usbManager.requestPermission(mUsbDevice, mPermissionIntent);
            if (usbManager.hasPermission(mUsbDevice)) {
                cdf.openDevice(Interface1, usbManager, mUsbDevice);
                // Loads the printer's configuration into the switch boxes and offset fields.
                GETConfig();

            } else {
                Toast.makeText(MainActivity.this, "Permission Denied！", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(MainActivity.this, "Failed to access to printer",
                    Toast.LENGTH_LONG).show();
        }
        // Attach and detach actions are added to the same filter as the permission action.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_USB_PERMISSION);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(mUsbReceiver, intentFilter);
    }

    //自定义标签相关的变量
    private Button Multiple, center, right, media, reset, getTearOFF, getfontlist, getFormList, getGraphicsList;


    /**
     * 枚举设备
     */
    public void enumerataDevice() {
        // Scans every attached device and keeps the last one whose vendor and product pair is
        // among the five listed. Each match records its interfaces and sets STATUS to 1. With no
        // devices at all, STATUS becomes 0 and a toast is shown; with devices but no match, STATUS
        // keeps its previous value.
        if (usbManager == null) {
            return;
        }
        Log.i(TAG, "usb device：" + usbManager.toString());
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (!deviceList.isEmpty()) {
            for (UsbDevice device : deviceList.values()) {
                // This id list also appears in mUsbReceiver, and both copies have to stay the
                // same.
                if ((device.getVendorId() == 0x2A63 && device.getProductId() == 0x01) || (device.getVendorId() == 0x0471 && device.getProductId() == 0x0168)
                        || (device.getVendorId() == 0x0471 && device.getProductId() == 0x03) || (device.getVendorId() == 0x03eb && device.getProductId() == 0x03) || (device.getVendorId() == 0x03eb && device.getProductId() == 0x6119)) {
                    mUsbDevice = device;
                    // Interfaces are read before STATUS is raised, so bInterface is set by the
                    // time onCreate checks it.
                    getDeviceInterface();
                    STATUS = 1;
                }
            }
        } else {
            STATUS = 0;
            Toast.makeText(context, "没有发现打印机，请检查打印机及连接状态！", Toast.LENGTH_LONG).show();

        }
    }
    /**
     * 监听USB连接
     */
    BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Handles the answer to the permission request: a grant opens the device through the
            // engine and reads its configuration.
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    // The device comes from the intent, but openDevice is still given Interface1
                    // from enumeration.
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        //支持USB打印的设备
                        if ((device.getVendorId() == 0x2A63 && device.getProductId() == 0x01) || (device.getVendorId() == 0x0471 && device.getProductId() == 0x0168)
                                || (device.getVendorId() == 0x0471 && device.getProductId() == 0x03) || (device.getVendorId() == 0x03eb && device.getProductId() == 0x03) || (device.getVendorId() == 0x03eb && device.getProductId() == 0x6119)) {
                            // A return of 0 means the device opened, and only then is the
                            // configuration read.
                            if (cdf.openDevice(Interface1, usbManager, device) == 0) {
                                //打开设备成功
                                Log.d("test", "+++++++++");
                                GETConfig();
                            } else {
                                //打开设备失败
                                Log.d("test", "----------");
                            }
                        } else {
                            // Reached when permission was granted but the device's ids are not in
                            // the supported list.
                            Log.d("test", "permission denied for device " + device);
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Matches the registerReceiver call at the end of onCreate.
        unregisterReceiver(mUsbReceiver);
        super.onDestroy();
    }
    /**
     * 获取设备的接口
     *
     * @return 是否找到接口
     */
    private boolean getDeviceInterface() {
        // Keeps interface 0 as Interface1 and interface 1 as Interface2 and ignores any others.
        // bInterface becomes false only for a null device; a device with no interfaces leaves it
        // unchanged.
        if (mUsbDevice != null) {
            for (int i = 0; i < mUsbDevice.getInterfaceCount(); i++) {
                UsbInterface intf = mUsbDevice.getInterface(i);
                if (i == 0) {
                    Interface1 = intf;
                    bInterface = true;
                }
                if (i == 1) {
                    Interface2 = intf;
                    bInterface = true;
                }
            }
        } else {
            bInterface = false;
        }
        return bInterface;
    }

    /**
     * 分配端点，读写数据
     *
     * @param mInterface 接口
     * @return 为端点
     */
    private UsbEndpoint assignEndpoint(UsbInterface mInterface) {

        // Walks every endpoint and keeps the last bulk OUT and the last bulk IN, skipping
        // endpoints of other transfer types.
        for (int i = 0; i < mInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = mInterface.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    epOut = ep;
                    System.out.println("Find the BulkEndpointOut," + "index:" + i + "," + "Use endpoint：" + epOut.getEndpointNumber());
                } else {
                    epIn = ep;
                    System.out.println("Find the BulkEndpointIn:" + "index:" + i + "," + "Use endpoint：" + epIn.getEndpointNumber());

                }
            }
        }
        // Throws only when neither field holds an endpoint after the scan.
        if (epOut == null && epIn == null) {
            throw new IllegalArgumentException("not endpoint is founded!");
        }

        // Returns epIn, which is null when only an OUT endpoint was found. onCreate ignores the
        // return value and relies on the fields.
        return epIn;
    }

    /**
     * Keeps each on/off pair opposite: checking one box unchecks its partner, and unchecking it
     * checks the partner. The partner's setChecked calls back here, but that call sets the first
     * box to the value it already has, so no further change follows.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.tearoff_on:
                if (isChecked == true) {
                    tearoff_off.setChecked(false);
                } else {
                    tearoff_off.setChecked(true);
                }
                break;

            case R.id.tearoff_off:
                if (isChecked == true) {
                    tearoff_on.setChecked(false);
                } else {
                    tearoff_on.setChecked(true);
                }
                break;

            case R.id.cutter_on:
                if (isChecked == true) {
                    cutting_off.setChecked(false);
                } else {
                    cutting_off.setChecked(true);
                }
                break;


            case R.id.cutter_off:
                if (isChecked == true) {
                    cutting_on.setChecked(false);
                } else {
                    cutting_on.setChecked(true);
                }
                break;

            case R.id.peeling_on:
                if (isChecked == true) {
                    peeling_off.setChecked(false);
                } else {
                    peeling_off.setChecked(true);
                }
                break;

            case R.id.peeling_off:
                if (isChecked == true) {
                    peeling_on.setChecked(false);
                } else {
                    peeling_on.setChecked(true);
                }
                break;

        }
    }

    /**
     * Reloads the configuration into the fields. The success toast appears even when GETConfig has
     * already shown its own failure toast and returned.
     */
    View.OnClickListener getTearOff = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            GETConfig();
            Toast.makeText(MainActivity.this, "获取成功", Toast.LENGTH_LONG).show();
        }
    };

    @Override
    public void onClick(View v) {

        // The update button is the only one that uses the activity itself as listener, so this is
        // the firmware path.
        if (STATUS == 0) {
            Toast.makeText(MainActivity.this, "未识别到打印机", Toast.LENGTH_SHORT).show();
        } else {
            // upord 0 tells SendFileTask to send the picked file raw as a firmware update.
            upord = 0;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("application/octet-stream");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            MainActivity.this.startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is handed to SendFileTask, whatever the request code. resultCode
        // decides whether anything is sent.
        new SendFileTask(requestCode, resultCode, data).execute();
    }

    /**
     * Runs one file transfer off the main thread. onPreExecute shows the shared dialog,
     * doInBackground reads the picked file and sends it, and onPostExecute reports the result
     * through FileDataL. It reads the outer upord at every step, so upord has to stay unchanged
     * while the task runs.
     */
    public class SendFileTask extends AsyncTask {
        public SendFileTask(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
        /**
         * The values that onActivityResult received, kept for doInBackground.
         */
        int requestCode;
        int resultCode;
        Intent data;
        @Override
        protected void onPreExecute() {

            String MESSAGE;
            // upord 0 shows the firmware message and any other value shows the font message.
            if (upord == 0) {
                MESSAGE = "正在升级打印机，请稍候..." ;
            } else {
                MESSAGE = "正在下载字体，请稍候..." ;
            }
            dialog.setMessage(MESSAGE);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Back can dismiss the dialog but a touch outside it cannot.
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setIcon(R.drawable.tool);
            dialog.setTitle("温馨提示：");
            dialog.show();

        }
        @Override
        protected Object doInBackground(Object[] objects) {
            // FileDataL turns 1 only once the file has been read and sent.
            FileDataL = 0;
            // A cancelled picker gives a result other than RESULT_OK, so nothing is sent,
            // FileDataL stays 0, and onPostExecute shows the no-file message.
            if (resultCode == RESULT_OK) {
                if (upord == 0) {
                    Uri uri = data.getData();
                    String path = null;
                    // The path is resolved only on KitKat or later. Earlier versions, and any case
                    // where getPath yields null, end the task with nothing sent.
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
                        path = ContentUriUtil.getPath( MainActivity.this, uri );
                    }
                    if (path == null) return null;
                    path.substring(path.lastIndexOf("/")+1,path.length()-4);
                    File FILE = new File(path);
                    if (FILE.exists()) {
                        try {

                            // The whole file is held in memory in an array sized to the file
                            // length, which is cast to int.
                            int length=(int)FILE.length();
                            Log.e("FileLenght:",""+length);
                            byte[] bytes=new byte[length];//定义一个byte类型的数组，数组长度和文件长度相等
                            FileInputStream inputStream = new FileInputStream(FILE);
                            inputStream.read(bytes);//将len长度的数据读入数组的bytes中
                            inputStream.close();
                            // The firmware bytes are sent raw, and FileDataL is set once the call
                            // returns, without checking any result.
                            cdf.PTK_sendByteByUSB(bytes);
                            FileDataL = 1;
                            Log.e("bytesLenght:", "" + bytes.length);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    } else {
                        final String finalPath = path;
                        // The toast is posted to the UI thread because doInBackground runs on a
                        // worker thread.
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, "文件路径" + finalPath + "不存在", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    Log.e(TAG, "doInBackground: 进来了");
                    Uri uri = data.getData();
                    String path = null;
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
                        path = ContentUriUtil.getPath( MainActivity.this, uri );
                    }
                    if (path == null) return null;
                    // Drops the directory and the last four characters of the path. For example,
                    // "/x/fonts/abc.ttf" gives the font name "abc".
                    String name =path.substring(path.lastIndexOf("/")+1,path.length()-4);
                    Log.e("字体名称：", name);
                    File FILE = new File(path);
                    if (FILE.exists()) {
                        try {
                            byte[] bytes = new byte[(int) FILE.length()];
                            FileInputStream inputStream = new FileInputStream(FILE);
                            inputStream.read(bytes);
                            inputStream.close();
                            // The font goes to the engine under the derived name, and FileDataL is
                            // then raised the same way as in the firmware branch.
                            cdf.PTK_DownloadFont(name, bytes);
                            FileDataL = 1;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else
                    {
                        final String finalPath = path;
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, "文件路径" + finalPath + "不存在", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
            // The result is unused, because onPostExecute decides what to show from FileDataL
            // alone.
            return null;
        }
        @Override
        protected void onProgressUpdate(Object[] values) {
        }
        /**
         * The progress dialog is dismissed and shown again with the outcome message, and this time
         * a touch outside it closes it.
         */
        @Override
        protected void onPostExecute(Object o) {

            String MESSAGE1;
            if (FileDataL == 1) {
                dialog.dismiss();
                if (upord == 0) {
                    MESSAGE1 = "请等待打印机READY闪烁，其他两灯熄灭后重启打印机!" ;
                } else {
                    MESSAGE1 = "请等待打印机打出字体清单，打出清单后字体下载成功！" ;
                }
                dialog.setMessage(MESSAGE1);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setIcon(R.drawable.tool);
                dialog.setTitle("温馨提示：");
                dialog.show();
            } else {
                dialog.dismiss();
                MESSAGE1="未选择文件或文件数据为空！";
                dialog.setMessage(MESSAGE1);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setIcon(R.drawable.tool);
                dialog.setTitle("温馨提示：");
                dialog.show();
            }
        }
    }

    /**
     * Turns each byte into two lowercase hex digits, zero-padded, and returns the bytes of the
     * joined text, twice the input length. For example, {0x0A, 0xFF} becomes "0aff". The mask
     * makes negative bytes print as 80 to ff. Null input throws IllegalArgumentException.
     */
    public static byte[] byte2hex(byte[] b) {
        if (b == null) {
            throw new IllegalArgumentException("Argument b ( byte array ) is null! ");
        }
        String[] cs = new String[b.length];

        for (int n = 0; n < b.length; n++) {
            String stmp = Integer.toHexString(b[n] & 0XFF);
            if (stmp.length() == 1) {
                cs[n] = "0" + stmp;
            } else cs[n] = stmp;
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < cs.length; i++) {
            //判断是否为空
            if (cs[i] != null) {
                buffer.append(cs[i]);
            }
        }
        return (buffer.toString().getBytes());
    }

    /**
     * Reads the '*'-separated configuration and fills the UI. Fields 30, 11 and 14 set the tear,
     * cut and peel box pairs (0 off, anything else on), field 10 picks the scale factor, and
     * fields 24, 26 and 27 are divided by that factor. An empty reply or the text "error" shows a
     * toast and leaves the UI unchanged.
     */
    @SuppressLint("SetTextI18n")
    public void GETConfig() {
        if (STATUS == 0) {
            Toast.makeText(MainActivity.this, "未识别到打印机", Toast.LENGTH_SHORT).show();
            return;
        }
            String config = cdf.PTK_GetConfig();
            if (config.length() == 0) {
                Toast.makeText(MainActivity.this, "获取失败", Toast.LENGTH_SHORT).show();
                return;
            }

            if (config.equals("error")) {
                Toast.makeText(MainActivity.this, "打印机断开连接或者发送失败", Toast.LENGTH_SHORT).show();

            } else {
                String[] strings = config.split("\\*");

                // Field 10 is kept in px so that setTearOFFB can reuse it later.
                px = Integer.parseInt(strings[10]);
                tearoff_switch = Integer.parseInt(strings[30]);
                cutter_switch = Integer.parseInt(strings[11]);
                peel_switch = Integer.parseInt(strings[14]);

                if (tearoff_switch == 0) {
                    tearoff_on.setChecked(false);
                    tearoff_off.setChecked(true);
                } else {
                    tearoff_on.setChecked(true);
                    tearoff_off.setChecked(false);
                }

                if (cutter_switch == 0) {
                    cutting_on.setChecked(false);
                    cutting_off.setChecked(true);
                } else {
                    cutting_on.setChecked(true);
                    cutting_off.setChecked(false);
                }

                if (peel_switch == 0) {
                    peeling_on.setChecked(false);
                    peeling_off.setChecked(true);
                } else {
                    peeling_on.setChecked(true);
                    peeling_off.setChecked(false);
                }

                // The same 2, 3, 6 to 8, 12, 24 mapping as in setTearOFFB. Any other px leaves
                // dots at its previous value.
                if (px == 2)
                    dots = 8;
                else if (px == 3)
                    dots = 12;
                else if (px == 6)
                    dots = 24;

                // Integer division truncates toward zero. For example, "0045" with px 2 gives 45 /
                // 8 = 5, and "-024" gives -3, so the shown offset can lose the remainder.
                tear_Offset = Integer.parseInt(strings[24].trim()) / dots;
                cut_offset = Integer.parseInt(strings[26].trim()) / dots;
                peel_offset = Integer.parseInt(strings[27].trim()) / dots;
                tearOffED.setText("" + tear_Offset);
                cutter_et.setText("" + cut_offset);
                peel_et.setText("" + peel_offset);
            }
    }

    /**
     * Shows a horizontal progress dialog that steps through 0, 10, up to 90 at one-second
     * intervals and then closes, so it runs for about ten seconds whatever the printer does.
     */
    public class DownTask extends AsyncTask {
        @Override
        protected void onPreExecute() {

            dialog.setMessage("正在配置打印机，请稍候。。。");
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setIcon(R.drawable.tool);
            dialog.setTitle("温馨提示：");
            dialog.setMax(100);
            dialog.show();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            for (int i = 0; i < 10; i++) {
                //通知主线程对进度条更新
                publishProgress(i * 10);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            // values[0] is the boxed i * 10 value from publishProgress, read back through its text
            // form.
            int bar = Integer.parseInt(values[0].toString());
            dialog.setProgress(bar);
        }

        @Override
        protected void onPostExecute(Object o) {
            dialog.dismiss();

        }
    }

    /**
     * Stores the raw USB status in the status field instead of showing it the way the stt listener
     * does.
     */
    public void getStatus(){
        status = cdf.PTK_GetPrinterStatusFromUSB();
    }

}
