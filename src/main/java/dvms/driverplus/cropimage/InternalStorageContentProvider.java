/*
 * Lets another app, such as a camera, read and write one fixed JPEG file in this app's files
 * directory through a content URI. openFile ignores the URI it is given and always opens
 * temp_photo.jpg. The query, insert, update and delete methods do nothing and return null or 0.
 */
package dvms.driverplus.cropimage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves one temporary image file in the app's internal storage, for reading and writing: the
 * camera writes its photo there (EXTRA_OUTPUT) when no external storage is mounted.
 */
public class InternalStorageContentProvider extends ContentProvider {

    /**
     * The authority in this URI must match the provider's manifest declaration, or callers cannot
     * reach the provider.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://dvms.driverplus.cropimage.InternalStorageContentProvider");

    private static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";

    @Override
    public boolean onCreate() {
        // Nothing needs setting up, because openFile locates the file on each call.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(getContext().getFilesDir(), TEMP_PHOTO_FILE_NAME);
        // parseMode turns strings such as "r", "w" or "rw" into flags and throws
        // IllegalArgumentException for an unknown mode.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // The type is fixed, matching the single file served.
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
