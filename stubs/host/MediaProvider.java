package host;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Stand-in for the host's media store (authority media). It serves the audio and image media of
 * the external and internal volumes: <volume>/audio/media, <volume>/images/media and their items,
 * with the columns the app reads and writes. As in the media store, "external" serves every
 * external volume (external_primary among them). Ids are never reused, as after a rescan. Every
 * write notifies the URI it was made on.
 */
public class MediaProvider extends SqliteHostProvider {
	private static final int AUDIO = 1, AUDIO_ID = 2, IMAGES = 3, IMAGES_ID = 4;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/media", AUDIO);
		MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/media/#", AUDIO_ID);
		MATCHER.addURI(MediaStore.AUTHORITY, "*/images/media", IMAGES);
		MATCHER.addURI(MediaStore.AUTHORITY, "*/images/media/#", IMAGES_ID);
	}

	@Override
	public boolean onCreate() {
		return createDatabase(
				"CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, _data TEXT, _display_name TEXT,"
						+ " title TEXT, artist TEXT, album TEXT, mime_type TEXT, is_ringtone INTEGER DEFAULT 0,"
						+ " is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0)",
				"CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, _data TEXT, title TEXT,"
						+ " mime_type TEXT, bucket_id TEXT, bucket_display_name TEXT, is_private INTEGER)");
	}

	private static String table(Uri uri) {
		int match = MATCHER.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return (match <= AUDIO_ID) ? "audio" : "images";
	}

	private static boolean isItem(Uri uri) {
		return uri.getPathSegments().size() == 4;
	}

	/**
	 * The volume, and for an item its id.
	 */
	private static String own(Uri uri) {
		return isItem(uri) ? "volume=? AND _id=?" : "volume=?";
	}

	private static String volume(Uri uri) {
		String volume = uri.getPathSegments().get(0);
		return volume.startsWith(MediaStore.VOLUME_EXTERNAL) ? MediaStore.VOLUME_EXTERNAL : volume;
	}

	private static String[] ownArgs(Uri uri) {
		String volume = volume(uri);
		return isItem(uri) ? new String[] { volume, uri.getLastPathSegment() } : new String[] { volume };
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = mDb.query(table(uri), projection, where(own(uri), selection), args(ownArgs(uri), selectionArgs),
				null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * An item's mime type.
	 */
	@Override
	public String getType(Uri uri) {
		// A list URI has no type here; the platform's media store gives a directory type such as
		// vnd.android.cursor.dir/audio.
		if (!isItem(uri)) {
			return null;
		}
		Cursor c = query(uri, new String[] { MediaStore.MediaColumns.MIME_TYPE }, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		row.put("volume", volume(uri));
		long id = mDb.insert(table(uri), null, row);
		notifyChange(uri);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mDb.update(table(uri), values, where(own(uri), selection), args(ownArgs(uri), selectionArgs));
		notifyChange(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Only the row is deleted and the file at _data stays; the platform's media store deletes
		// the file along with its row.
		int count = mDb.delete(table(uri), where(own(uri), selection), args(ownArgs(uri), selectionArgs));
		notifyChange(uri);
		return count;
	}
}
