package com.lorvanix.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns an image Uri into a file path.
 */
public class ImageFilePath {

    /**
     * A file Uri gives its path; a content Uri gives the file behind it as the provider reports
     * it in its _data column. Anything else, or a provider without that column, gives null.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                try {
                    int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (column >= 0 && cursor.moveToFirst()) {
                        return cursor.getString(column);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return null;
    }
}
