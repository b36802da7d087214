/*
 * Maps a Uri to a file-system path in one of three ways. A file Uri gives its own path. A
 * KitKat-or-later document Uri from the primary external-storage provider is joined onto the
 * external storage directory. Any other content Uri is looked up through its _data column, and
 * everything else yields null.
 */
package com.talnovia.coyote.printtest;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

/**
 * Turns the file picker's Uri into a file-system path, or null when none fits.
 */
public class ContentUriUtil {

    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            // External storage provider: "primary:<relative path>"
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            // A document id such as primary:Download/fw.bin splits into primary and
            // Download/fw.bin, so the result is the external storage directory followed by
            // /Download/fw.bin; document ids from other providers or volumes fall through to null.
            if ("com.android.externalstorage.documents".equals(uri.getAuthority()) && "primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Asks the resolver for the _data column alone and uses the first row's value; the
            // finally block closes the cursor even when getColumnIndexOrThrow throws.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return null;
    }
}
