/*
 * Turns content picked through Android's pickers into a readable local path and offers small file
 * checks. getPathFromUri tries the cheap routes first: a file uri's own path, documentPath for
 * document uris, which maps ids to storage paths or MediaStore rows read by dataColumn, or
 * dataColumn directly for other content uris. A path found this way is used only if it names an
 * existing regular file. Otherwise copyToCache streams the content into the cache folder under the
 * name displayName finds. Each cursor and stream opened here is closed before the method returns.
 */
package com.welrotec.bms.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具类.
 */
public class FileUtil {

    private static final String TAG = FileUtil.class.getSimpleName();

    /** Deletes the file if it is there; true when no file is left at the path. */
    public static boolean deleteFile(String path) {
        if (path == null) {
            // No path means nothing to delete, which counts as success.
            return true;
        }
        File file = new File(path);
        // A missing file also counts as deleted; the result is false only when delete() fails.
        return !file.exists() || file.delete();
    }

    /** Whether the file is there with bytes to read, as a cached picture must be to be shown. */
    public static boolean hasContent(File file) throws IOException {
        // Try-with-resources accepts a null resource, so a missing file yields false without
        // opening anything.
        try (InputStream in = file.exists() ? new FileInputStream(file) : null) {
            return in != null && in.available() > 0;
        }
    }

    /**
     * The local file path of a picked content: the path of a file uri, the file behind a
     * MediaStore or external-storage document, the DATA column of a media uri, and otherwise a
     * copy of the content in the cache folder under its display name. Null when it can't be read.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            path = documentPath(context, uri);
        } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            path = dataColumn(context, uri, null, null);
        }
        // A path from the provider may be stale or point at a folder, so it is used only if it is
        // a regular file; otherwise the content is copied.
        if (path != null && new File(path).isFile()) {
            return path;
        }
        return copyToCache(context, uri);
    }

    private static String documentPath(Context context, Uri uri) {
        // Ids have the form "type:rest"; a limit of 2 keeps any further colons in the rest, e.g.
        // "image:42" gives "image" and "42".
        String[] parts = DocumentsContract.getDocumentId(uri).split(":", 2);
        if (parts.length < 2) {
            return null;
        }
        if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
            // Only the primary volume maps to a path; other volumes give null and fall through to
            // the cache copy.
            return "primary".equalsIgnoreCase(parts[0])
                    ? Environment.getExternalStorageDirectory() + "/" + parts[1] : null;
        }
        if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
            Uri table;
            if ("image".equals(parts[0])) {
                table = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(parts[0])) {
                table = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else {
                return null;
            }
            return dataColumn(context, table, MediaStore.MediaColumns._ID + "=?", new String[] {parts[1]});
        }
        // A "raw" download id carries the file path itself after the prefix.
        if ("com.android.providers.downloads.documents".equals(uri.getAuthority()) && "raw".equals(parts[0])) {
            return parts[1];
        }
        return null;
    }

    private static String dataColumn(Context context, Uri uri, String selection, String[] args) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, args, null);
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws when the provider has no DATA column, and the catch
                // below turns that into null.
                return cursor.getString(cursor.getColumnIndexOrThrow(projection[0]));
            }
            return null;
        } catch (RuntimeException e) {
            // Providers without a DATA column throw IllegalArgumentException.
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static String copyToCache(Context context, Uri uri) {
        String name = displayName(context, uri);
        if (name == null) {
            // Without a display name, the uri's last segment or "picked" names the copy.
            name = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "picked";
        }
        File dir = new File(context.getCacheDir(), "picked");
        dir.mkdirs();
        // getName() keeps only the final segment, so a name such as "a/b.jpg" is written as
        // picked/b.jpg; a later pick with the same name overwrites it.
        File target = new File(dir, new File(name).getName());
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return target.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            Logger.warn(TAG, "could not copy " + uri + ": " + e.getMessage());
            return null;
        } finally {
            // Each stream is closed separately, so a failure closing one still lets the other
            // close.
            close(in);
            close(out);
        }
    }

    private static String displayName(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Index 0 is DISPLAY_NAME, the only projected column.
                return cursor.getString(0);
            }
            return null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Closes without throwing and only logs failures, so it can run inside finally blocks.
     */
    private static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            Logger.warn(TAG, "close failed: " + e.getMessage());
        }
    }
}
