/*
 * Stand-in for the USB label printer, which these machines lack: it plugs a printer (vendor 10851,
 * product 1, one interface with a bulk OUT and a bulk IN endpoint) into Robolectric's UsbManager,
 * takes what the engine sends through ShadowPrinterConnection and answers each query from its own
 * state. Its commands are listed in the README.
 */
package com.talnovia.coyote.printtest.standin;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

public class StandInPrinter {

    /** One text line of a label, as the printer received it. */
    public static class TextLine {
        public final int x, y, rotation, hmul, vmul;
        public final char font, reverse;
        public final String text;

        TextLine(Matcher m) {
            x = Integer.parseInt(m.group(1));
            y = Integer.parseInt(m.group(2));
            rotation = Integer.parseInt(m.group(3));
            font = m.group(4).charAt(0);
            hmul = Integer.parseInt(m.group(5));
            vmul = Integer.parseInt(m.group(6));
            reverse = m.group(7).charAt(0);
            text = m.group(8);
        }

        @Override
        public String toString() {
            return "x=" + x + " y=" + y + " rotation=" + rotation + " font=" + font + " mul=" + hmul + "x" + vmul + " " + reverse + " \"" + text + "\"";
        }
    }

    private static final Charset GBK = Charset.forName("GBK");
    private static final Pattern TEXT = Pattern.compile("A(-?\\d+),(-?\\d+),(\\d+),(.),(\\d+),(\\d+),([NR]),\"(.*)\"");

    /** The printer that is plugged in now; the connection shadow talks to it. */
    public static StandInPrinter current;

    public String config = factoryConfig();
    public int status = 0;
    /** Stored forms (0), fonts (1) and graphics (2). */
    public final List<List<String>> storage = Arrays.asList(new ArrayList<>(Arrays.asList("FORM1")),
            new ArrayList<>(Arrays.asList("SIMSUN")), new ArrayList<String>());
    /** Every command line received, in order. */
    public final List<String> commands = new ArrayList<>();
    public final List<List<TextLine>> labels = new ArrayList<>();
    public final ByteArrayOutputStream firmwareReceived = new ByteArrayOutputStream();
    public byte[] firmware;
    /** While true, every transfer fails, as with the cable pulled. */
    public boolean offline = false;

    private List<TextLine> buffer = new ArrayList<>();
    private final ByteArrayOutputStream reply = new ByteArrayOutputStream();
    private String fontName;
    private ByteArrayOutputStream fontBytes;
    private int fontLeft;

    static String factoryConfig() {
        String[] fields = new String[32];
        Arrays.fill(fields, "0");
        fields[10] = "2";
        fields[24] = "0000";
        fields[26] = "0000";
        fields[27] = "0000";
        fields[30] = "1";
        return String.join("*", fields);
    }

    /** Plugs a new printer into the context's UsbManager, with USB permission granted or refused. */
    public static StandInPrinter plugIn(Context context, boolean permission) {
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint in = new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface itf = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        itf.setEndpoints(new Parcelable[]{out, in});
        UsbConfiguration cfg = new UsbConfiguration(1, "printer", 0, 50);
        cfg.setInterfaces(new Parcelable[]{itf});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 10851, 1, 0, 0, 0, "stand-in",
                "label printer", "1.0", new UsbConfiguration[]{cfg}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        current = new StandInPrinter();
        return current;
    }

    /** A bulk OUT transfer: the bytes the engine sent. Returns how many were taken, -1 when offline. */
    int receive(byte[] data, int length) {
        if (offline) {
            return -1;
        }
        if (fontLeft > 0) {
            int n = Math.min(fontLeft, length);
            fontBytes.write(data, 0, n);
            fontLeft -= n;
            if (fontLeft == 0) {
                storage.get(1).add(fontName);
            }
            return length;
        }
        String text = new String(data, 0, length, GBK);
        if (text.isEmpty() || "^NqQAP".indexOf(text.charAt(0)) < 0) {
            firmwareReceived.write(data, 0, length);
            return length;
        }
        for (String line : text.split("\r\n")) {
            if (!line.isEmpty()) {
                command(line);
            }
        }
        return length;
    }

    private void command(String line) {
        commands.add(line);
        String[] words = line.split(" ", 2);
        switch (words[0]) {
            case "^CONFIG": answer(config); break;
            case "^SETCONFIG": config = words[1]; break;
            case "^LIST": answer(String.join(",", storage.get(Integer.parseInt(words[1])))); break;
            case "^STATUS": answer("" + status); break;
            case "^DOTS": answer("" + dotsPerMm()); break;
            case "^FACTORY": config = factoryConfig(); break;
            case "^SAVEFW":
                firmware = firmwareReceived.toByteArray();
                firmwareReceived.reset();
                break;
            case "^FONT":
                String[] header = words[1].split(",");
                fontName = header[0];
                fontLeft = Integer.parseInt(header[1]);
                fontBytes = new ByteArrayOutputStream();
                break;
            default:
                Matcher m = TEXT.matcher(line);
                if (line.equals("N")) {
                    buffer = new ArrayList<>();
                } else if (m.matches()) {
                    buffer.add(new TextLine(m));
                } else if (line.startsWith("P")) {
                    int copies = Integer.parseInt(line.substring(1).split(",")[0]);
                    for (int i = 0; i < copies; i++) {
                        labels.add(new ArrayList<>(buffer));
                    }
                }
        }
    }

    private int dotsPerMm() {
        switch (config.split("\\*")[10]) {
            case "2": return 8;
            case "3": return 12;
            case "6": return 24;
            default: return 0;
        }
    }

    private void answer(String text) {
        byte[] bytes = (text + "\r\n").getBytes(GBK);
        reply.write(bytes, 0, bytes.length);
    }

    /** A bulk IN transfer: copies what the printer has to say; -1 (a time-out) when it has nothing. */
    int send(byte[] buffer, int length) {
        byte[] pending = reply.toByteArray();
        if (offline || pending.length == 0) {
            return -1;
        }
        int n = Math.min(length, pending.length);
        System.arraycopy(pending, 0, buffer, 0, n);
        reply.reset();
        reply.write(pending, n, pending.length - n);
        return n;
    }
}
