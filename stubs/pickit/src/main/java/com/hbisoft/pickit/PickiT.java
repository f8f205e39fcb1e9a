// Replacement for the PickiT library (not served by any registry): turns a picked Uri into a file path, copying content Uris into cacheDir/pickit/.
package com.hbisoft.pickit;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Resolves a picked Uri to a local file path and reports it through PickiTCallbacks. getPath
 * answers a null or file: Uri with a posted completion; any other Uri gets PickiTonUriReturned and
 * PickiTonStartListener at once, then copy is posted to the main looper. copy streams the content
 * into cacheDir/pickit under the name from fileName, reports progress steps when the provider
 * gives a size and 100 once reading ends, deletes the partial file on failure, and completes with
 * the absolute path. Both provider flags passed to completion are always false.
 */
public class PickiT {
    private static final String TEMP_FOLDER = "pickit";

    private final Context context;
    private final PickiTCallbacks callbacks;
    private final Activity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public PickiT(Context context, PickiTCallbacks listener, Activity activity) {
        this.context = context;
        this.callbacks = listener;
        this.activity = activity;
    }

    /**
     * Reports the path of uri through PickiTonCompleteListener on the main thread, after getPath has
     * returned. A file: Uri is reported as is; any other Uri is first announced (PickiTonUriReturned,
     * PickiTonStartListener), then copied into cacheDir/pickit/ under its original name.
     */
    public void getPath(Uri uri, int apiLevel) {
        if (uri == null) {
            mainHandler.post(() -> callbacks.PickiTonCompleteListener(null, false, false, false, "Uri is null"));
            return;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            String path = uri.getPath();
            boolean found = path != null && !path.isEmpty();
            mainHandler.post(() -> callbacks.PickiTonCompleteListener(found ? path : null, false, false, found, found ? "" : "Uri has no path"));
            return;
        }

        callbacks.PickiTonUriReturned();
        callbacks.PickiTonStartListener();
        mainHandler.post(() -> copy(uri));
    }

    /** Copies a content Uri into cacheDir/pickit/, reporting progress, then the copy's path. */
    private void copy(Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        File folder = new File(context.getCacheDir(), TEMP_FOLDER);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            callbacks.PickiTonCompleteListener(null, false, false, false, "Cannot create " + folder);
            return;
        }
        File target = new File(folder, fileName(resolver, uri));
        long size = size(resolver, uri);

        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) {
                throw new IOException("No content for " + uri);
            }
            try (OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                long copied = 0;
                int lastProgress = -1;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    copied += read;
                    if (size > 0) {
                        int progress = (int) Math.min(100, copied * 100 / size);
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            callbacks.PickiTonProgressUpdate(progress);
                        }
                    }
                }
                if (lastProgress != 100) {
                    callbacks.PickiTonProgressUpdate(100);
                }
            }
        } catch (IOException | RuntimeException e) {
            target.delete();
            callbacks.PickiTonCompleteListener(null, false, false, false, String.valueOf(e.getMessage()));
            return;
        }
        callbacks.PickiTonCompleteListener(target.getAbsolutePath(), false, false, true, "");
    }

    /** Deletes the files copied into cacheDir/pickit/. */
    public void deleteTemporaryFile(Context context) {
        File[] files = new File(context.getCacheDir(), TEMP_FOLDER).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /** Display name, else last path segment; an extension from the MIME type is added if missing. */
    private static String fileName(ContentResolver resolver, Uri uri) {
        String name = queryString(resolver, uri, OpenableColumns.DISPLAY_NAME);
        if (name == null || name.isEmpty()) {
            name = uri.getLastPathSegment();
        }
        if (name == null || name.isEmpty()) {
            name = "file";
        }
        name = name.substring(name.lastIndexOf('/') + 1).replace(File.separatorChar, '_');
        if (name.isEmpty() || name.equals(".") || name.equals("..")) {
            name = "file";
        }
        if (name.lastIndexOf('.') <= 0) {
            String type = resolver.getType(uri);
            String extension = type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            if (extension != null && !extension.isEmpty()) {
                name = name + "." + extension;
            }
        }
        return name;
    }

    private static long size(ContentResolver resolver, Uri uri) {
        String size = queryString(resolver, uri, OpenableColumns.SIZE);
        try {
            return size == null ? -1 : Long.parseLong(size);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String queryString(ContentResolver resolver, Uri uri, String column) {
        try (Cursor cursor = resolver.query(uri, new String[]{column}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0 && !cursor.isNull(index)) {
                    return cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            // No provider answers for this Uri: fall back to the Uri itself.
        }
        return null;
    }
}
