package host;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.telephony.PhoneNumberUtils;

/**
 * Stand-in for the host's contacts provider (authority com.android.contacts). It serves the
 * ContactsContract URIs and columns the app uses: contacts (with has_phone_number worked out from
 * the phone rows), a contact and its photo, strequent (the starred contacts), data and its phones,
 * raw contacts, groups and phone lookup (PhoneNumberUtils.compare against every phone row).
 * A contact's name, tone and voicemail setting live on the contact; phones, photos and group
 * memberships are data rows of its raw contacts. Every write notifies Contacts.CONTENT_URI.
 */
public class ContactsProvider extends SqliteHostProvider {
	private static final int CONTACTS = 1, CONTACT = 2, CONTACT_PHOTO = 3, STREQUENT = 4, DATA = 5, PHONES = 6,
			RAW_CONTACTS = 7, GROUPS = 8, PHONE_LOOKUP = 9;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String authority = ContactsContract.AUTHORITY;
		MATCHER.addURI(authority, "contacts", CONTACTS);
		MATCHER.addURI(authority, "contacts/strequent", STREQUENT);
		MATCHER.addURI(authority, "contacts/#", CONTACT);
		MATCHER.addURI(authority, "contacts/#/photo", CONTACT_PHOTO);
		MATCHER.addURI(authority, "data", DATA);
		MATCHER.addURI(authority, "data/phones", PHONES);
		MATCHER.addURI(authority, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(authority, "groups", GROUPS);
		MATCHER.addURI(authority, "phone_lookup/*", PHONE_LOOKUP);
	}

	@Override
	public boolean onCreate() {
		return createDatabase(
				"CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, lookup TEXT,"
						+ " starred INTEGER DEFAULT 0, custom_ringtone TEXT, send_to_voicemail INTEGER DEFAULT 0)",
				"CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER,"
						+ " custom_ringtone TEXT, send_to_voicemail INTEGER DEFAULT 0)",
				"CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data15 BLOB)",
				"CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT, system_id TEXT, account_name TEXT, account_type TEXT)",
				"CREATE VIEW contacts_view AS SELECT contacts.*, EXISTS (SELECT 1 FROM data"
						+ " JOIN raw_contacts r ON data.raw_contact_id = r._id WHERE r.contact_id = contacts._id"
						+ " AND data.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number FROM contacts",
				"CREATE VIEW data_view AS SELECT data.*, data1 AS number, r.contact_id AS contact_id, c.display_name,"
						+ " c.lookup, c.starred, c.custom_ringtone, c.send_to_voicemail, c.has_phone_number"
						+ " FROM data JOIN raw_contacts r ON data.raw_contact_id = r._id"
						+ " JOIN contacts_view c ON r.contact_id = c._id");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = "data_view";
		String own = null;
		String[] ownArgs = null;
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			table = "contacts_view";
			break;
		case CONTACT:
			table = "contacts_view";
			own = "_id=?";
			ownArgs = new String[] { uri.getPathSegments().get(1) };
			break;
		case STREQUENT:
			table = "contacts_view";
			own = "starred != 0";
			break;
		case CONTACT_PHOTO:
			// Every photo row of the contact is returned here; the platform's photo directory
			// returns only the row of the contact's chosen photo (its photo_id).
			own = "contact_id=? AND mimetype=?";
			ownArgs = new String[] { uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE };
			break;
		case DATA:
			break;
		case PHONES:
			own = "mimetype=?";
			ownArgs = new String[] { Phone.CONTENT_ITEM_TYPE };
			break;
		case RAW_CONTACTS:
			table = "raw_contacts";
			break;
		case GROUPS:
			table = "groups";
			break;
		case PHONE_LOOKUP:
			return phoneLookup(uri.getLastPathSegment(), projection);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Cursor c = mDb.query(table, projection, where(own, selection), args(ownArgs, selectionArgs), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), Contacts.CONTENT_URI);
		return c;
	}

	/**
	 * The phone rows whose number PhoneNumberUtils.compare finds equal to the given one; _id is
	 * the contact's id, as in PhoneLookup.
	 */
	private Cursor phoneLookup(String number, String[] projection) {
		Cursor phones = mDb.rawQuery("SELECT contact_id AS _id, display_name, number, custom_ringtone,"
				+ " send_to_voicemail, starred, lookup FROM data_view WHERE mimetype=?", new String[] { Phone.CONTENT_ITEM_TYPE });
		String[] columns = (projection != null) ? projection : phones.getColumnNames();
		MatrixCursor result = new MatrixCursor(columns);
		while (phones.moveToNext()) {
			if (PhoneNumberUtils.compare(number, phones.getString(2))) {
				Object[] row = new Object[columns.length];
				for (int i = 0; i < columns.length; i++) {
					row[i] = phones.getString(phones.getColumnIndexOrThrow(columns[i]));
				}
				result.addRow(row);
			}
		}
		phones.close();
		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only data rows can be inserted here; the platform's provider also inserts raw contacts
		// and groups.
		if (MATCHER.match(uri) != DATA) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		long id = mDb.insert("data", null, values);
		notifyChange(Contacts.CONTENT_URI);
		return ContentUris.withAppendedId(Data.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count;
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			// Only the contacts row changes here; the platform's provider also writes a contact's
			// ringtone, voicemail and starred settings to each of its raw contacts.
			count = mDb.update("contacts", values, selection, selectionArgs);
			break;
		case CONTACT:
			count = mDb.update("contacts", values, where("_id=?", selection),
					args(new String[] { uri.getPathSegments().get(1) }, selectionArgs));
			break;
		case RAW_CONTACTS:
			// Here a raw contact's change is not carried to its contact, whereas the platform
			// recomputes the contact's settings from its raw contacts.
			count = mDb.update("raw_contacts", values, selection, selectionArgs);
			break;
		case DATA:
			count = mDb.update("data", values, dataRows(selection), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		notifyChange(Contacts.CONTENT_URI);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Only data rows can be deleted here; the platform's provider also deletes contacts, raw
		// contacts and groups.
		if (MATCHER.match(uri) != DATA) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		int count = mDb.delete("data", dataRows(selection), selectionArgs);
		notifyChange(Contacts.CONTENT_URI);
		return count;
	}

	/**
	 * Data rows are selected on the data view, which has the contact's columns too.
	 */
	private static String dataRows(String selection) {
		return "_id IN (SELECT _id FROM data_view" + ((selection == null) ? "" : " WHERE " + selection) + ")";
	}
}
