/*
 * Stand-in for the device's MediaStore provider, which Robolectric does not have: it keeps the
 * Downloads entries that MainActivity.saveToDownloads inserts, as files in a folder, and answers
 * their size. Tests and the example runner register it under the "media" authority.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class DownloadsStandIn extends ContentProvider {
    /** Display names of the stored entries, by id. */
    public final Map<Long, String> names = new HashMap<>();
    private long next = 1;

    public File file(Uri uri) {
        return new File(getContext().getCacheDir(), "downloads-" + ContentUris.parseId(uri));
    }

    @Override public boolean onCreate() { return true; }

    @Override public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = next++;
        names.put(id, values.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Downloads.SIZE});
        cursor.addRow(new Object[]{file(uri).length()});
        return cursor;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 1; }

    @Override public synchronized int delete(Uri uri, String selection, String[] args) {
        names.remove(ContentUris.parseId(uri));
        return file(uri).delete() ? 1 : 0;
    }

    @Override public String getType(Uri uri) { return "application/json"; }
}
