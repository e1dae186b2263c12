/*
 * Implements the contacts-provider binding on ContactsContract. The constructor fills the
 * inherited column and URI fields. Group lists are read from the data table and narrowed by a
 * membership where clause. Photos, ringtones and numbers are read and written through the
 * contact's raw contacts and data rows, and the sharing and caller lookups scan phone rows and
 * compare numbers in memory.
 */
package com.zallalix.ringo;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * ContactAccessor on ContactsContract. A group's list is its membership rows in the data table,
 * where the contact id is Data.CONTACT_ID.
 */
public class ContactAccessorSdk5 extends ContactAccessor {
	/**
	 * One of a person's numbers and every contact that has it, the person included.
	 */
	static class NumberUsage {
		/**
		 * mUsers holds one entry per matching phone row, so a contact that stores the number twice
		 * appears twice.
		 */
		String mNumber;
		ArrayList<NumberUser> mUsers = new ArrayList<NumberUser>();

		NumberUsage(String number) {
			mNumber = number;
		}
	}

	static class NumberUser {
		long mPersonId;
		String mName;

		NumberUser(long personId, String name) {
			mPersonId = personId;
			mName = name;
		}
	}

	ContactAccessorSdk5() {
		People_ID = Contacts._ID;
		People_NAME = Contacts.DISPLAY_NAME;
		People_CUSTOM_RINGTONE = Contacts.CUSTOM_RINGTONE;
		People_SEND_TO_VOICEMAIL = Contacts.SEND_TO_VOICEMAIL;
		People_CONTENT_URI = Contacts.CONTENT_URI;
		// ContactsContract has no primary-phone or number-key column here, so both stay null.
		People_PRIMARY_PHONE_ID = null;
		// Group lists are data rows, and a data row's contact id column is CONTACT_ID, not _ID.
		People_ID_FOR_GROUPS = Data.CONTACT_ID;
		PeopleColumns_STARRED = Contacts.STARRED;
		PhonesColumns_NUMBER_KEY = null;
		Contacts_ContentURI = Contacts.CONTENT_URI;
		Contacts_CONTENT_STREQUENT_URI = Contacts.CONTENT_STREQUENT_URI;
		Contacts_HAS_PHONENUMBER = Contacts.HAS_PHONE_NUMBER;
		Groups_ID = Groups._ID;
		Groups_NAME = Groups.TITLE;
		Groups_SYSTEM_ID = Groups.SYSTEM_ID;
		Groups_ACCOUNT_NAME = Groups.ACCOUNT_NAME;
		Groups_ACCOUNT_TYPE = Groups.ACCOUNT_TYPE;
		Groups_CONTENT_URI = Groups.CONTENT_URI;
		Groups_GROUP_MY_CONTACTS = android.provider.Contacts.Groups.GROUP_MY_CONTACTS;
		show2_0Metagroups = true;
	}

	@Override
	public Uri friendUriForId(String id) {
		// The id is appended as a path segment, so getLastPathSegment recovers it;
		// doUpdateForRelatedContacts and MediaWatchdogService's restore both depend on that.
		return Uri.withAppendedPath(Contacts.CONTENT_URI, id);
	}

	@Override
	public Uri uriForSystemGroup(long groupId, String systemId) {
		// Both kinds of group share the data table. The arguments are not used, and
		// extraWhereForGroup picks out the group.
		return Data.CONTENT_URI;
	}

	@Override
	public Uri uriForUserGroup(long groupId, String groupName) {
		return Data.CONTENT_URI;
	}

	@Override
	public String extraWhereForGroup(long groupId) {
		// For group 7 the clause keeps the membership rows whose group row id is 7; the id is
		// written into the clause, not bound as an argument.
		return GroupMembership.MIMETYPE + "='" + GroupMembership.CONTENT_ITEM_TYPE + "' AND "
				+ GroupMembership.GROUP_ROW_ID + "=" + groupId;
	}

	/**
	 * The raw contacts joined into the contact are the same person, so they get the values too.
	 */
	@Override
	public void doUpdateForRelatedContacts(Context context, Uri contactUri, ContentValues values, String where, String[] whereArgs) {
		ContentResolver resolver = context.getContentResolver();
		// The caller's where clause applies only to this first update; the raw-contact update
		// matches on the contact id alone, taken from the URI's last segment.
		resolver.update(contactUri, values, where, whereArgs);
		resolver.update(RawContacts.CONTENT_URI, values, RawContacts.CONTACT_ID + "=?",
				new String[] { contactUri.getLastPathSegment() });
	}

	@Override
	public Bitmap getContactPhoto(Context context, long personId, int maxDimension) {
		InputStream in = Contacts.openContactPhotoInputStream(context.getContentResolver(),
				ContentUris.withAppendedId(Contacts.CONTENT_URI, personId));
		// A contact with no photo gives a null stream.
		if (in == null) {
			return null;
		}
		// The stream is closed whatever the decode returns.
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		try {
			in.close();
		} catch (IOException e) {
		}
		if (bitmap == null || maxDimension <= 0) {
			return bitmap;
		}
		// Scales by the longer side with integer maths and keeps the aspect: 200x100 with
		// maxDimension 96 gives largest 200, so the result is 200*96/200 = 96 by 100*96/200 = 48.
		int largest = Math.max(bitmap.getWidth(), bitmap.getHeight());
		// A photo already within the bound comes back unscaled; images are never enlarged.
		if (largest <= maxDimension) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * maxDimension / largest,
				bitmap.getHeight() * maxDimension / largest, true);
	}

	@Override
	public void storePhoto(Context context, String imageUri, long personId) {
		// 96 by 96 is the size FriendEditor asks the cropper for.
		Bitmap bitmap = Utils.loadPhotoIntoBitmap(context, imageUri, 96, 96);
		// A picture that fails to load stores nothing and leaves the old photo in place.
		if (bitmap != null) {
			storePhoto(context, bitmap, personId);
		}
	}

	@Override
	public void storePhoto(Context context, Bitmap bitmap, long personId) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		ContentValues values = new ContentValues();
		values.put(Photo.PHOTO, out.toByteArray());

		ContentResolver resolver = context.getContentResolver();
		String[] photoArgs = { String.valueOf(personId), Photo.CONTENT_ITEM_TYPE };
		// First overwrites the existing photo row of any raw contact of the person; a row is
		// inserted only when no photo row exists.
		if (resolver.update(Data.CONTENT_URI, values, Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", photoArgs) > 0) {
			return;
		}
		// No photo yet: it is added to the contact's first raw contact.
		Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
				RawContacts.CONTACT_ID + "=?", new String[] { String.valueOf(personId) }, null);
		if (c == null) {
			return;
		}
		try {
			// No sort order is given, so the photo goes to whichever raw contact the provider
			// returns first; a contact with no raw contact gets no photo.
			if (c.moveToFirst()) {
				values.put(Data.RAW_CONTACT_ID, c.getLong(0));
				values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
				resolver.insert(Data.CONTENT_URI, values);
			}
		} finally {
			c.close();
		}
	}

	@Override
	public void removePhoto(Context context, long personId) {
		// Deletes the photo rows of every raw contact joined into the contact.
		context.getContentResolver().delete(Data.CONTENT_URI, Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
				new String[] { String.valueOf(personId), Photo.CONTENT_ITEM_TYPE });
	}

	@Override
	public ContactInfo loadContact(ContentResolver resolver, Uri contactUri) {
		// Reads the first phone row for the contact id in the URI's last segment; which row comes
		// first is up to the provider.
		Cursor c = resolver.query(Phone.CONTENT_URI, new String[] { Phone.NUMBER },
				Phone.CONTACT_ID + "=?", new String[] { contactUri.getLastPathSegment() }, null);
		// A failed query returns null instead of a ContactInfo, so callers must handle both null
		// cases.
		if (c == null) {
			return null;
		}
		try {
			return new ContactInfo(c.moveToFirst() ? c.getString(0) : null);
		} finally {
			c.close();
		}
	}

	/**
	 * Each of the person's numbers that another contact has too (PhoneNumberUtils.compare), with
	 * everyone who has it.
	 */
	@Override
	public ArrayList<NumberUsage> personsSharingNumberWithPerson(Context context, long personId) {
		ArrayList<NumberUsage> result = new ArrayList<NumberUsage>();
		// Loads every phone row of every contact and then compares them in memory, so n rows cost
		// n*n compare calls.
		Cursor c = context.getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, null);
		if (c == null) {
			return result;
		}
		ArrayList<String> numbers = new ArrayList<String>();
		ArrayList<NumberUser> users = new ArrayList<NumberUser>();
		while (c.moveToNext()) {
			users.add(new NumberUser(c.getLong(0), c.getString(1)));
			numbers.add(c.getString(2));
		}
		c.close();

		for (int i = 0; i < numbers.size(); i++) {
			// Only the person's own rows start a usage. A row always matches itself, so shared
			// needs some other contact id among the matches.
			if (users.get(i).mPersonId != personId) {
				continue;
			}
			NumberUsage usage = new NumberUsage(numbers.get(i));
			boolean shared = false;
			for (int j = 0; j < numbers.size(); j++) {
				if (PhoneNumberUtils.compare(numbers.get(i), numbers.get(j))) {
					usage.mUsers.add(users.get(j));
					shared |= (users.get(j).mPersonId != personId);
				}
			}
			// For example, when the person and one other contact store matching numbers, the
			// result is one usage with two users; a number no one else has is dropped.
			if (shared) {
				result.add(usage);
			}
		}
		return result;
	}

	/**
	 * Of the contacts the phone lookup offers, the one whose number ends most like the caller's
	 * (FriendFinder.matchNumbers on reversed numbers) is the person; the others are named in
	 * mOtherPersonNames.
	 */
	@Override
	public void findPersonForNumber(Context context, String number, FriendFinder friendFinder) {
		// An empty or null number leaves friendFinder unchanged.
		if (number == null || number.length() == 0) {
			return;
		}
		Cursor c = context.getContentResolver().query(
				Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
				new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.NUMBER, PhoneLookup.CUSTOM_RINGTONE },
				null, null, null);
		if (c == null) {
			return;
		}
		String reversed = FriendFinder.reverseNumber(number);
		// Starts at 0 and needs a strictly larger match, so a zero match never picks anyone, and
		// on a tie the earlier row wins.
		int best = 0;
		while (c.moveToNext()) {
			int match = FriendFinder.matchNumbers(reversed, FriendFinder.reverseNumber(c.getString(2)));
			if (match > best) {
				best = match;
				friendFinder.mPersonId = c.getLong(0);
				friendFinder.mPersonName = c.getString(1);
				friendFinder.mRingtoneUri = c.getString(3);
			}
		}
		StringBuilder others = new StringBuilder();
		// Rewinds for the second pass, which names every row of another contact; while mPersonId
		// is -1 no names are collected.
		c.moveToPosition(-1);
		while (c.moveToNext()) {
			if (friendFinder.mPersonId != -1 && c.getLong(0) != friendFinder.mPersonId) {
				if (others.length() > 0) {
					others.append(", ");
				}
				others.append(c.getString(1));
			}
		}
		c.close();
		friendFinder.mOtherPersonNames = others.toString();
	}
}
