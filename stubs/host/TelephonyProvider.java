package host;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * Stand-in for the host's SMS and MMS providers (authorities sms, mms and mms-sms, one instance
 * for all three). It serves the inboxes, newest first, as full rows whose column 1 is thread_id,
 * a message of an inbox, and an MMS's addresses (mms/<id>/addr). Marking a message read notifies
 * the message and its thread, content://mms-sms/threadID/<thread_id>.
 */
public class TelephonyProvider extends SqliteHostProvider {
	private static final int SMS_INBOX = 1, SMS_MESSAGE = 2, MMS_INBOX = 3, MMS_MESSAGE = 4, MMS_ADDR = 5;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("sms", "inbox", SMS_INBOX);
		MATCHER.addURI("sms", "inbox/#", SMS_MESSAGE);
		MATCHER.addURI("mms", "inbox", MMS_INBOX);
		MATCHER.addURI("mms", "inbox/#", MMS_MESSAGE);
		MATCHER.addURI("mms", "#/addr", MMS_ADDR);
	}

	@Override
	public boolean onCreate() {
		return createDatabase(
				"CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, body TEXT,"
						+ " date INTEGER, read INTEGER DEFAULT 0, type INTEGER DEFAULT 1)",
				"CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
						+ " read INTEGER DEFAULT 0, sub TEXT, sub_cs INTEGER, msg_box INTEGER DEFAULT 1)",
				"CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, address TEXT,"
						+ " contact_id INTEGER, charset INTEGER, type INTEGER)");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = MATCHER.match(uri);
		String table = (match == SMS_INBOX || match == SMS_MESSAGE) ? "sms" : (match == MMS_ADDR) ? "addr" : "pdu";
		String own;
		String[] ownArgs = null;
		switch (match) {
		case SMS_INBOX:
			own = "type=1";
			break;
		case MMS_INBOX:
			own = "msg_box=1";
			break;
		case SMS_MESSAGE:
		case MMS_MESSAGE:
			own = "_id=?";
			ownArgs = new String[] { uri.getLastPathSegment() };
			break;
		case MMS_ADDR:
			own = "msg_id=?";
			ownArgs = new String[] { uri.getPathSegments().get(0) };
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// The cursor gets no notification URI, unlike the platform's SMS provider, which sets one
		// so that a cursor hears of changes.
		return mDb.query(table, projection, where(own, selection), args(ownArgs, selectionArgs), null, null,
				(sortOrder == null && match != MMS_ADDR) ? "date DESC" : sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Inserting and deleting throw here; the platform's SMS and MMS providers accept both
		// calls on these URIs.
		throw new UnsupportedOperationException("Messages are added to the stand-in's database");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = MATCHER.match(uri);
		if (match != SMS_MESSAGE && match != MMS_MESSAGE) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		String table = (match == SMS_MESSAGE) ? "sms" : "pdu";
		String[] id = { uri.getLastPathSegment() };
		int count = mDb.update(table, values, where("_id=?", selection), args(id, selectionArgs));
		Cursor c = mDb.query(table, new String[] { "thread_id" }, "_id=?", id, null, null, null);
		if (c.moveToFirst()) {
			notifyChange(Uri.parse("content://mms-sms/threadID/" + c.getLong(0)));
		}
		c.close();
		notifyChange(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Messages are removed from the stand-in's database");
	}
}
