package host;

import android.content.ContentProvider;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Base of the stand-ins for the host's content providers, which don't exist under Robolectric.
 * Each keeps its rows in an in-memory SQLite database; runs and tests register a stand-in with
 * Robolectric.setupContentProvider and put their sample rows in through getDatabase().
 */
public abstract class SqliteHostProvider extends ContentProvider {
	protected SQLiteDatabase mDb;

	/**
	 * Creates the database and runs the schema statements.
	 */
	protected boolean createDatabase(String... schema) {
		mDb = SQLiteDatabase.create(null);
		for (String statement : schema) {
			mDb.execSQL(statement);
		}
		return true;
	}

	public SQLiteDatabase getDatabase() {
		return mDb;
	}

	/**
	 * The URI's own condition joined with the caller's selection.
	 */
	static String where(String own, String selection) {
		if (selection == null || selection.length() == 0) {
			return own;
		}
		return (own == null) ? selection : "(" + own + ") AND (" + selection + ")";
	}

	/**
	 * The URI's own arguments followed by the caller's.
	 */
	static String[] args(String[] own, String[] selectionArgs) {
		if (selectionArgs == null) {
			return own;
		}
		if (own == null) {
			return selectionArgs;
		}
		String[] all = new String[own.length + selectionArgs.length];
		System.arraycopy(own, 0, all, 0, own.length);
		System.arraycopy(selectionArgs, 0, all, own.length, selectionArgs.length);
		return all;
	}

	@Override
	public String getType(Uri uri) {
		// Every URI has a null type here; the platform's contacts and media providers return a
		// MIME type for the URIs they serve.
		return null;
	}

	protected void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}
}
