/*
 * Turns a Uri from a file picker into a filesystem path. getPath uses file and scheme-less Uris
 * directly, and asks a content provider for its _data column. When that gives nothing, it calls
 * copyToCache, which copies the content into the app's cache directory through FileUtils.writeTo
 * and returns the path of the copy.
 */
package me.sui.arizona.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 把选择文件返回的Uri转为本地文件路径
 */
public class Uri2Url {

    /**
     * file://（或无scheme）的Uri直接取路径；content://的Uri通过ContentResolver查_data列，
     * 没有_data时把内容复制到缓存目录，用提供方给的文件名（DISPLAY_NAME）。
     * 都不成时返回null。
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // A Uri without a scheme, such as "/sdcard/a.pdf", is taken as a plain path.
        if (scheme == null || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // getColumnIndex gives -1 when the provider lacks the _data column. That case
                    // and a null value both fall through to copying.
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    String path = index == -1 ? null : cursor.getString(index);
                    if (path != null) {
                        return path;
                    }
                }
            } catch (Exception e) {
                // A provider may throw here, for example a SecurityException. The error is only
                // printed, and the copy is still tried.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return copyToCache(context, uri);
        }
        // Other schemes, such as http, give null.
        return null;
    }

    private static String copyToCache(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        // The last path segment is the name used when the provider returns no display name.
        String name = uri.getLastPathSegment();
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
        }
        // A file with the same name from an earlier copy is overwritten.
        File file = new File(context.getCacheDir(), name);
        try (InputStream in = resolver.openInputStream(uri)) {
            FileUtils.writeTo(in, file);
            return file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
