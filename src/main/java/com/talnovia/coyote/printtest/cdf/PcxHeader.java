/*
 * Parses the 128-byte little-endian header of a PCX image from a byte array into public fields.
 * Each 16-bit value is built low byte first and cast to short, so raw values above 32767 become
 * negative. Width and height are derived from the inclusive start and end coordinates.
 */
package com.talnovia.coyote.printtest.cdf;

import android.util.Log;

/**
 * PCX 文件头（128 字节，小端序）
 */
public class PcxHeader {

    public static final String TAG = "PcxHeader";

    public byte id;
    public byte version;
    public byte encoding;
    public byte bitsPerPixel;

    public int xStart;
    public int yStart;
    public int xEnd;
    public int yEnd;

    public int horizontalResolution;
    public int verticalResolution;

    public int[] colorPalette = new int[16];
    public byte reserved;
    public byte color_plane;
    public int bytesPerLine;
    public short palette_type;
    public byte filler[] = new byte[58];

    /**
     * The array needs at least 128 bytes, or indexing throws ArrayIndexOutOfBoundsException.
     * Fields are read at offsets 0-3, coordinates at 4-11, resolutions at 12-15, palette at 16-63,
     * then 64, 65, 66-67, 68-69 and filler at 70-127.
     */
    public PcxHeader(byte[] header) {
        int offset = 0;
        id = header[offset++];
        version = header[offset++];
        encoding = header[offset++];
        bitsPerPixel = header[offset++];

        Log.i(TAG,"bitsPerPixel=" +bitsPerPixel);

        // Java evaluates operands left to right, so the first offset++ reads the low byte; for
        // example, bytes 0x34, 0x12 give 0x1234, which is 4660.
        xStart = (short) (header[offset++] & 0xff | (header[offset++] & 0xff)<<8);
        yStart = (short) (header[offset++] & 0xff | (header[offset++] & 0xff)<<8);
        xEnd  = (short) (header[offset++]  & 0xff | (header[offset++] & 0xff)<<8);
        yEnd = (short) (header[offset++]  & 0xff | (header[offset++] & 0xff)<<8);

        Log.i(TAG,"xStart=" +xStart);
        Log.i(TAG,"yStart=" +yStart);

        Log.i(TAG,"xEnd=" +xEnd);
        Log.i(TAG,"yEnd=" +yEnd);

        horizontalResolution = (short) (header[offset++]  & 0xff | (header[offset++] & 0xff)<<8);
        verticalResolution = (short) (header[offset++]  & 0xff | (header[offset++] & 0xff)<<8);

        Log.i(TAG,"horizontalResolution=" +horizontalResolution);
        Log.i(TAG,"verticalResolution=" +verticalResolution);

        // Each palette entry packs three bytes as red, green and blue into an opaque ARGB int, for
        // example 255, 0, 0 gives 0xFFFF0000.
        for(int i = 0; i < 16; i++){
            colorPalette[i] = ( 0xff000000 | (header[offset++]&0xff)<<16  | ((header[offset++] & 0xff)<<8) | (header[offset++] & 0xff));
        }

        reserved = header[offset++];

        Log.i(TAG,"reserved=" +reserved);

        color_plane = header[offset++];
        Log.i(TAG,"color_plane=" +color_plane);

        bytesPerLine = (short) (header[offset++] & 0xff | (header[offset++] & 0xff)<<8);
        Log.i(TAG,"bytesPerLine=" +bytesPerLine);

        palette_type = (short) (header[offset++] & 0xff | (header[offset++] & 0xff)<<8);

        for(int i = 0; i < 58; i++){
            filler[i] = header[offset++];
        }
    }

    /**
     * The end coordinates are inclusive, so xStart 0 and xEnd 99 give a width of 100.
     */
    public int getImageWidth() {
        return xEnd - xStart + 1;
    }

    public int getImageHeight() {
        return yEnd - yStart + 1;
    }

    public byte getId() {
        return id;
    }

    public byte getVersion() {
        return version;
    }

    public byte getEncoding() {
        return encoding;
    }

}
