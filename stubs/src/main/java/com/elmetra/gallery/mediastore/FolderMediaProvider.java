// Stand-in for the phone's media store (MediaStore.Images.Media.EXTERNAL_CONTENT_URI), which only
// a device has: it serves the image files of a folder, each subfolder an album. Starts and tests
// register it under MediaStore.AUTHORITY and name the folder; the app does not.
package com.elmetra.gallery.mediastore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FolderMediaProvider extends ContentProvider {
    private static final String[] ALL_COLUMNS = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT};

    private static volatile File folder;

    /** The folder whose subfolders are the albums. */
    public static void setFolder(File photosFolder) {
        folder = photosFolder;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Every photo, newest (by the file's time) first, with the columns asked for. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Ignores the uri, selection, selectionArgs and sortOrder: every query lists all photos
        // newest first, where the media store filters and sorts as asked.
        String[] columns = projection != null ? projection : ALL_COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        List<File> photos = new ArrayList<>();
        File[] albums = folder != null ? folder.listFiles() : null;
        if (albums != null) {
            for (File album : albums) {
                File[] files = album.isDirectory() ? album.listFiles() : null;
                if (files != null) {
                    for (File file : files) {
                        if (file.isFile()) {
                            photos.add(file);
                        }
                    }
                }
            }
        }
        Collections.sort(photos, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        // Ids are positions in this sorted list, from 1, so they shift when files are added or
        // touched; the media store keeps an image's _ID fixed.
        long id = 1;
        for (File photo : photos) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(photo.getAbsolutePath(), bounds);
            if (bounds.outWidth <= 0) {
                continue; // not an image
            }
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = value(columns[i], id, photo, bounds);
            }
            cursor.addRow(row);
            id++;
        }
        return cursor;
    }

    private static Object value(String column, long id, File photo, BitmapFactory.Options bounds) {
        switch (column) {
            case MediaStore.Images.Media._ID:
                return id;
            case MediaStore.Images.Media.DATA:
                return photo.getAbsolutePath();
            case MediaStore.Images.Media.BUCKET_DISPLAY_NAME:
                return photo.getParentFile().getName();
            case MediaStore.Images.Media.DATE_TAKEN: // none for a file without a time (0)
                return photo.lastModified() != 0 ? photo.lastModified() : null;
            case MediaStore.Images.Media.DISPLAY_NAME:
                return photo.getName();
            case MediaStore.Images.Media.WIDTH:
                return bounds.outWidth;
            case MediaStore.Images.Media.HEIGHT:
                return bounds.outHeight;
            default:
                return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/image";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
