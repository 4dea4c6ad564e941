/*
 * Serves four fixed files from the app's cache directory to other apps through content URIs,
 * choosing the file by the URI's last path segment. fileFor maps "camera.jpg", "backup.json" and
 * "update.apk" to cache files of the same name, and sends every other segment, including a null
 * URI, to "share.png". openFile opens the chosen file and allows writing only to "camera.jpg".
 * query reports a display name and byte size, and getType a MIME type; for "share.png" both read
 * the file's first bytes to choose JPEG or PNG.
 */
package com.obtetra.archerytrace;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;

// Comparte con apps externas la imagen, la foto de cámara, la copia de
// seguridad y el APK de actualización, todos guardados en la caché.
public class ShareProvider extends ContentProvider {

    private File shareImage() {
        return new File(getContext().getCacheDir(), "share.png");
    }

    /**
     * Matching is exact and case-sensitive, so "Camera.jpg" or an unknown segment falls through to
     * share.png; every URI resolves to some file.
     */
    private File fileFor(Uri uri) {
        String seg = uri == null ? "" : uri.getLastPathSegment();
        if ("camera.jpg".equals(seg)) {
            return new File(getContext().getCacheDir(), "camera.jpg");
        }
        if ("backup.json".equals(seg)) {
            return new File(getContext().getCacheDir(), "backup.json");
        }
        if ("update.apk".equals(seg)) {
            return new File(getContext().getCacheDir(), "update.apk");
        }
        return shareImage();
    }

    // La imagen puede ser JPEG o PNG: se inspecciona la cabecera para
    // reportar tipo y nombre correctos.
    private boolean isJpeg(File f) {
        try {
            java.io.FileInputStream in = new java.io.FileInputStream(f);
            try {
                // The second byte is read only if the first is 0xFF. A missing or empty file
                // throws or reads -1, and both give false, so PNG is the default.
                return in.read() == 0xFF && in.read() == 0xD8;
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public android.os.ParcelFileDescriptor openFile(Uri uri, String mode)
            throws java.io.FileNotFoundException {
        File f = fileFor(uri);
        // Any mode containing "w", such as "w", "rw" or "wt", counts as a write.
        boolean write = mode != null && mode.contains("w");
        if (write && !"camera.jpg".equals(f.getName())) {
            throw new java.io.FileNotFoundException("solo lectura");
        }
        // A write creates the photo file if absent and truncates it, so a new capture fully
        // replaces the old one. A read of a file that does not exist throws FileNotFoundException.
        return android.os.ParcelFileDescriptor.open(f, write
                ? ParcelFileDescriptor.MODE_READ_WRITE
                        | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE
                : ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public android.database.Cursor query(Uri uri, String[] proj,
            String sel, String[] selArgs, String sort) {
        File f = fileFor(uri);
        android.database.MatrixCursor c = new android.database.MatrixCursor(
                new String[]{OpenableColumns.DISPLAY_NAME,
                        OpenableColumns.SIZE});
        // The share image's name follows its actual header, so the extension matches the content.
        // length() is 0 for a missing file, so the single row is still returned.
        String n = f.getName().equals("update.apk") ? "ArcheryTrace.apk"
                : f.getName().equals("backup.json")
                        ? "ArcheryTrace-backup.json"
                        : isJpeg(f) ? "archerytrace.jpg"
                                : "archerytrace.png";
        c.addRow(new Object[]{n, f.length()});
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Unlike fileFor, a null URI here goes straight to the share-image check.
        if (uri != null && "camera.jpg".equals(uri.getLastPathSegment())) {
            return "image/jpeg";
        }
        if (uri != null && "backup.json".equals(uri.getLastPathSegment())) {
            return "application/json";
        }
        if (uri != null && "update.apk".equals(uri.getLastPathSegment())) {
            return "application/vnd.android.package-archive";
        }
        return isJpeg(shareImage()) ? "image/jpeg" : "image/png";
    }

    @Override
    public Uri insert(Uri uri, ContentValues cv) {
        // The provider only exposes files, so inserts create nothing and deletes and updates
        // report zero rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String sel, String[] selArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues cv, String sel, String[] selArgs) {
        return 0;
    }
}
