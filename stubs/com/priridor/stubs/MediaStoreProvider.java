/*
 * Stand-in for the device's MediaStore Downloads collection (authority "media"), which
 * Robolectric does not have. Each inserted row is a file in the folder "Download" under the app's
 * files dir; the content URI that insert returns opens it for writing and reading back. Each insert
 * is a new file, and the row keeps the name actually given.
 */
package com.priridor.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    final List<String[]> rows = new ArrayList<>();

    /** Registers the provider under "media" for the current Robolectric application. */
    public static MediaStoreProvider install() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    public File dir() {
        File d = new File(getContext().getFilesDir(), "Download");
        d.mkdirs();
        return d;
    }

    @Override public boolean onCreate() { return true; }

    @Override public Uri insert(Uri uri, ContentValues v) {
        String name = v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        if (name == null) return null;
        // As on the device, a name already taken gets " (1)", " (2)" ... before its extension.
        int dot = name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.');
        String given = name;
        try {
            for (int n = 1; !new File(dir(), given).createNewFile(); n++)
                given = name.substring(0, dot) + " (" + n + ")" + name.substring(dot);
        } catch (IOException e) {
            return null;
        }
        rows.add(new String[]{given, v.getAsString(MediaStore.MediaColumns.MIME_TYPE)});
        return ContentUris.withAppendedId(uri, rows.size());
    }

    String[] row(Uri uri) throws FileNotFoundException {
        int id = (int) ContentUris.parseId(uri);
        if (id < 1 || id > rows.size()) throw new FileNotFoundException(uri.toString());
        return rows.get(id - 1);
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(dir(), row(uri)[0]), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
        MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE});
        try {
            String[] r = row(uri);
            c.addRow(new Object[]{ContentUris.parseId(uri), r[0], r[1]});
        } catch (Exception e) {
            for (int i = 0; i < rows.size(); i++) c.addRow(new Object[]{i + 1, rows.get(i)[0], rows.get(i)[1]});
        }
        return c;
    }

    @Override public String getType(Uri uri) {
        try { return row(uri)[1]; } catch (Exception e) { return null; }
    }

    @Override public int delete(Uri uri, String s, String[] a) { return 0; }

    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
