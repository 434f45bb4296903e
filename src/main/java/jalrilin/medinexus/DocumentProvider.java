package jalrilin.medinexus;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets the viewer that MessageActivity opens read one downloaded document, through the read grant
 * on the viewer's intent. The documents stay in the app's own MediNexus folder, which no other app
 * can read.
 */
public class DocumentProvider extends ContentProvider {

	public static final String AUTHORITY = "jalrilin.medinexus.documents";

	/** The address of a document saved under its local name in MediNexus. */
	public static Uri getUri(String localDocName) {
		return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(localDocName).build();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File dir = new File(getContext().getFilesDir(), "MediNexus");
		// String.valueOf keeps a URI with no path segment from throwing here; that URI becomes the
		// name "null". The segment is already decoded, so "..%2Fx" arrives as "../x" and its
		// parent is MediNexus/.., which the check below rejects.
		File file = new File(dir, String.valueOf(uri.getLastPathSegment()));
		// Only a file directly in MediNexus is handed out, and only for reading.
		if (!dir.equals(file.getParentFile()) || !file.isFile()) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		// Every document is reported as PDF, whatever its name, so the viewer is chosen for PDF.
		return "application/pdf";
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
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
