/*
 * Serves the single downloaded update APK through one content URI, read-only. file rejects any
 * other URI and then resolves the path through Updater.apk. openFile accepts only mode "r", and
 * query answers OpenableColumns requests with a fixed display name and the file's current size.
 * The insert, delete and update methods throw.
 */
package tv.luma.launcher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/// Exposes the downloaded update APK read-only.
public final class UpdateProvider extends ContentProvider {
	static final Uri URI = Uri.parse("content://tv.luma.launcher.updates/apk");

	private File file(Uri uri) throws FileNotFoundException {
		// Only the exact URI is accepted; anything else surfaces as FileNotFoundException.
		if (!URI.equals(uri)) throw new FileNotFoundException("Unknown update URI");
		return new Updater(getContext()).apk();
	}

	@Override public boolean onCreate() { return true; }

	@Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

	@Override public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
		return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
		File file;
		// For an unknown URI, query returns null instead of throwing.
		try { file = file(uri); } catch (FileNotFoundException error) { return null; }
		// A null projection defaults to both display name and size.
		if (columns == null) columns = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
		var cursor = new MatrixCursor(columns);
		var row = new Object[columns.length];
		// Requested columns other than name and size stay null in the single row.
		for (int index = 0; index < columns.length; index++) {
			if (OpenableColumns.DISPLAY_NAME.equals(columns[index])) row[index] = "Luma.apk";
			else if (OpenableColumns.SIZE.equals(columns[index])) row[index] = file.length();
		}
		cursor.addRow(row);
		return cursor;
	}

	@Override public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}
	@Override public int delete(Uri uri, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}
	@Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}
}
