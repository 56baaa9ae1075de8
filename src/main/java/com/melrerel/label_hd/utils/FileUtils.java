package com.melrerel.label_hd.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import app.printer.PrintLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies files that other apps share or open into this app's storage, and reads their names.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Copies the stream into the app's files, under "file" for type 0 and "image" for type 1,
     * keeping the given name. Returns the copy's absolute path, or null when it can't be written.
     */
    public static String saveFile(InputStream is, Context context, String name, int fileType) {
        File dir = new File(context.getFilesDir(), fileType == 1 ? "image" : "file");
        if (name == null || name.isEmpty()) {
            name = String.valueOf(System.currentTimeMillis());
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        File file = new File(dir, new File(name).getName());
        try (InputStream in = is; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            PrintLog.error("FileUtils", "save file failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * The display name the provider reports, else the last segment of the URI's path.
     */
    public static String getFileName(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                PrintLog.error("FileUtils", "query name failed: " + e.getMessage());
            }
        }
        return uri.getLastPathSegment();
    }

    /**
     * The file behind a file:// URI, or null for any other URI or a missing file.
     */
    public static File getFile(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null) {
            File file = new File(uri.getPath());
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    /**
     * The extension with its dot, such as ".pdf", from the file's name or else its MIME type; ""
     * when neither tells.
     */
    public static String getFileExtension(Context context, Uri uri) {
        String name = getFileName(context, uri);
        if (name != null && name.lastIndexOf('.') >= 0) {
            return name.substring(name.lastIndexOf('.'));
        }
        String type = context.getContentResolver().getType(uri);
        String extension = type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        return extension == null ? "" : "." + extension;
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] toByteArray(InputStream is) throws IOException {
        try (InputStream in = is) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }
}
