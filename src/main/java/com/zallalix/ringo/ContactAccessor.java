/*
 * Chooses the contacts-provider binding at run time. Public fields carry the column and URI names
 * that callers build their queries from, and abstract methods cover the lookups and writes.
 * getInstance loads one implementation by class name on its first call and hands back that same
 * object on every later call.
 */
package com.zallalix.ringo;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;

/**
 * Everything the app asks of the contacts provider: the column and URI names to query with, and
 * the lookups and writes that differ between contacts APIs. Only the ContactsContract
 * implementation (SDK 5 and later) is written. A null name means the API has no such column.
 */
public abstract class ContactAccessor {
	static final String TAG = "ContactAccessor";

	private static ContactAccessor sInstance;

	public static ContactAccessor getInstance() {
		if (sInstance == null) {
			// The SDK level is parsed only for the log line; the same class is loaded on every
			// level.
			int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
			EPLog.i(TAG, "instatiating for SDK " + String.valueOf(sdkVersion));
			// Loaded by class name, as SmsAccessor and FlashControl load theirs.
			String className = "com.zallalix.ringo.ContactAccessorSdk5";
			try {
				// A missing class or a failing constructor becomes an IllegalStateException, so
				// getInstance never returns null.
				Class<? extends ContactAccessor> clazz = Class.forName(className).asSubclass(ContactAccessor.class);
				sInstance = clazz.newInstance();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return sInstance;
	}

	/**
	 * Filled in by the subclass constructor. Callers read these instead of naming provider
	 * columns, and must allow for a null entry.
	 */
	public String People_ID;
	public String People_NAME;
	public String People_CUSTOM_RINGTONE;
	public String People_SEND_TO_VOICEMAIL;
	public Uri People_CONTENT_URI;
	public String People_PRIMARY_PHONE_ID;
	public String People_ID_FOR_GROUPS;
	public String PeopleColumns_STARRED;
	public String PhonesColumns_NUMBER_KEY;
	public Uri Contacts_ContentURI;
	public Uri Contacts_CONTENT_STREQUENT_URI;
	public String Contacts_HAS_PHONENUMBER;
	public String Groups_ID;
	public String Groups_NAME;
	public String Groups_SYSTEM_ID;
	public String Groups_ACCOUNT_NAME;
	public String Groups_ACCOUNT_TYPE;
	public Uri Groups_CONTENT_URI;
	public String Groups_GROUP_MY_CONTACTS;
	public boolean show2_0Metagroups;

	public abstract Uri friendUriForId(String id);

	/**
	 * A group's URI is used together with extraWhereForGroup: a query takes this URI plus that
	 * where clause.
	 */
	public abstract Uri uriForSystemGroup(long groupId, String systemId);

	public abstract Uri uriForUserGroup(long groupId, String groupName);

	/**
	 * The where clause that limits the group's URI to the group, or null when the URI does.
	 */
	public abstract String extraWhereForGroup(long groupId);

	public abstract void doUpdateForRelatedContacts(Context context, Uri contactUri, ContentValues values, String where, String[] whereArgs);

	/**
	 * The contact's photo, scaled down to at most maxDimension on its longer side (0: as stored),
	 * or null when the contact has none.
	 */
	public abstract Bitmap getContactPhoto(Context context, long personId, int maxDimension);

	public abstract void storePhoto(Context context, String imageUri, long personId);

	public abstract void storePhoto(Context context, Bitmap bitmap, long personId);

	public abstract void removePhoto(Context context, long personId);

	public abstract ContactInfo loadContact(ContentResolver resolver, Uri contactUri);

	public abstract ArrayList<ContactAccessorSdk5.NumberUsage> personsSharingNumberWithPerson(Context context, long personId);

	public abstract void findPersonForNumber(Context context, String number, FriendFinder friendFinder);
}
