/*
 * Stores per-contact notification settings (SMS ringtone URI, SMS mode, LED colour, vibration
 * mode, contact priority and a contacts lookup key) in one SQLite table and serves them as a
 * content provider. onCreate opens a writable database through the inner helper, which creates or
 * migrates the table, and query, insert, update and delete all share that one handle. Each of
 * those methods passes the URI through the static matcher: the collection URI acts on the whole
 * table, while a single-row URI gets an _id clause added with the id bound as an extra argument.
 * Static helpers read a contact's lookup key from the platform contacts provider and write
 * settings rows, or contacts with their raw contacts and data rows, to the log.
 */
package com.zallalix.ringo;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContacts.Entity;
import android.text.TextUtils;

import java.util.HashMap;

public class FriendSettingsProvider extends ContentProvider {
    static final String TAG = "FriendSettingsProvider";
    
    public String getDbName() {
        return DATABASE_NAME;
    }
    
    public int getDbVersion() {
        // Schema version given to the helper; when it is higher than the version stored in the
        // database file, SQLiteOpenHelper calls onUpgrade with the stored version as oldVersion.
        return 4;
    }
    

    // Database table
    public static final class FriendSettings implements BaseColumns {
    	/**
    	 * Used by query when the caller gives no sort order, so rows come back in ascending _id
    	 * order.
    	 */
    	public static final String DEFAULT_SORT_ORDER = "_id";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.zallalix.ringo.FriendSettingsProvider/friendSettings");
        
        /**
         * insert rejects any values that lack this column, and the same column is passed as the
         * null column hack.
         */
        public static final String FRIEND_ID = "friendId";  // link back to contacts
        public static final String LOOKUP_KEY = "lookupKey";
        public static final String SMS_RINGTONE_URI = "smsRingtoneUri";
        public static final String SMS_MODE = "smsMode";
        public static final String LED_COLOUR = "ledColour";
        public static final String VIBE_MODE = "vibeMode";
        
        /**
         * The three values defined for CONTACT_PRIORITY; the provider stores whatever integer it
         * is given and never checks it against them.
         */
        public static final int CONTACT_PRIORITY_NONE = 0;
        public static final int CONTACT_PRIORITY_IGNORE = 1;
        public static final int CONTACT_PRIORITY_PRIORITY = 2;
        public static final String CONTACT_PRIORITY = "contactPriority";
        
    }
    
    private static final String FRIEND_SETTINGS_TABLE_NAME = "friendSettings";

    /**
     * Maps each public column to itself and is applied only to collection queries, so there a
     * requested column that is not in the map makes SQLiteQueryBuilder throw instead of passing
     * the name on to SQL.
     */
    private static HashMap<String, String> FRIEND_SETTINGS_LIST_PROJECTION;
    
    /**
     * Match codes: code 1 is the bare collection path and code 2 is the path followed by a numeric
     * id.
     */
    private static final int FRIEND_SETTINGS_CODE = 1;
    private static final int FRIEND_SETTINGS_ID_CODE = 2;
    private static final UriMatcher mMatcher;
    private static final String DATABASE_NAME = "friendSettings.db";

    static {
        // With NO_MATCH, any URI that fits neither pattern matches as -1, so isCollectionUri
        // returns false for it and itemId throws.
        mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mMatcher.addURI("com.zallalix.ringo.FriendSettingsProvider", 
        		"friendSettings", FRIEND_SETTINGS_CODE);
        mMatcher.addURI("com.zallalix.ringo.FriendSettingsProvider", 
        		"friendSettings/#", FRIEND_SETTINGS_ID_CODE);

        FRIEND_SETTINGS_LIST_PROJECTION = new HashMap<String, String>();
        FRIEND_SETTINGS_LIST_PROJECTION.put(FriendSettings._ID, FriendSettings._ID);
        FRIEND_SETTINGS_LIST_PROJECTION.put(FriendSettings.FRIEND_ID, FriendSettings.FRIEND_ID);
        FRIEND_SETTINGS_LIST_PROJECTION.put(FriendSettings.LOOKUP_KEY, FriendSettings.LOOKUP_KEY);
        FRIEND_SETTINGS_LIST_PROJECTION.put(FriendSettings.SMS_RINGTONE_URI, FriendSettings.SMS_RINGTONE_URI);
        FRIEND_SETTINGS_LIST_PROJECTION.put(FriendSettings.SMS_MODE, FriendSettings.SMS_MODE);
        FRIEND_SETTINGS_LIST_PROJECTION.put(FriendSettings.LED_COLOUR, FriendSettings.LED_COLOUR);
        FRIEND_SETTINGS_LIST_PROJECTION.put(FriendSettings.VIBE_MODE, FriendSettings.VIBE_MODE);
        FRIEND_SETTINGS_LIST_PROJECTION.put(FriendSettings.CONTACT_PRIORITY, FriendSettings.CONTACT_PRIORITY);
    }
    /**
     * Opened once in onCreate and shared by every query, insert, update and delete call for the
     * provider's lifetime.
     */
    private SQLiteDatabase mDb;


	/* (non-Javadoc)
	 * @see android.content.ContentProvider#onCreate()
	 */
	public boolean onCreate() {
		DatabaseHelper dbOpen = new DatabaseHelper(getContext());
		// Opening here runs the helper's onCreate or onUpgrade when the provider starts, not on
		// first use; the boolean result tells the system whether the provider loaded.
		mDb = dbOpen.getWritableDatabase();
		return (mDb != null);
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
	 */
	public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		 SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(getTableName());

        // Only the exact "friendSettings" path counts as the collection, and .../friendSettings/7
        // as the single row with _id 7, whose id is bound as a parameter. The projection map
        // applies only to collection queries.
        if (isCollectionUri(url)) {
            qb.setProjectionMap(getDefaultProjection());
        } else {
            selection = DatabaseUtils.concatenateWhere(selection, getIdColumnName() + "=?");
            // Unknown URIs also reach this branch, and itemId throws IllegalArgumentException for
            // them before any SQL runs.
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { itemId(url) });
        }

        String orderBy;
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = getDefaultSortOrder();
        } else {
            orderBy = sortOrder;
        }

        // For a single row, the caller's selection is ANDed with the id clause.
        Cursor c = qb.query(mDb, projection, selection, selectionArgs, null, null, orderBy);
        // Registers url so that observers are told when insert, update or delete later call
        // notifyChange on a matching URI.
        c.setNotificationUri(getContext().getContentResolver(), url);

        return c;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	public String getType(Uri url) {
		return isCollectionUri(url) ? getCollectionType() : getSingleType();
	}
	
	/* (non-Javadoc)
	 * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
	 */
	public Uri insert(Uri url, ContentValues initialValues) {
        ContentValues values;
        if (initialValues != null) {
            // Working on a copy keeps the caller's ContentValues unchanged, and a null argument
            // becomes an empty set, which then fails the required-column check.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        
        // Only the collection URI is accepted, because the database assigns the new _id; a
        // single-row URI is rejected.
        if (!isCollectionUri(url)) {
            throw new IllegalArgumentException("Unknown URL " + url);
        }

        // For example, values holding only smsMode throw "Missing column: friendId" before
        // anything is written.
        for (String colName : getRequiredColumns()) {
            if (values.containsKey(colName) == false) {
                throw new IllegalArgumentException("Missing column: " + colName);
            }
        }

        // This hook adds nothing, so every column the caller leaves out is stored as NULL.
        populateDefaultValues(values);

        // The required-column check has already guaranteed that friendId is present, so values is
        // never empty here and the null column hack does not come into play.
        long rowID = mDb.insert(getTableName(), getNullColumnHack(), values);

        // If we did not have a problem, the row Id will be positive
        if (rowID > 0) {
            // For rowID 12 this gives .../friendSettings/12; observers of that URI, or of the
            // collection URI when they listen to descendants, are notified.
            Uri uri = ContentUris.withAppendedId(getContentUri(), rowID);
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }

        throw new SQLException("Failed to insert row into " + url);
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
	 */
	public int delete(Uri url, String where, String[] whereArgs) {
		int count;
        if (isCollectionUri(url)) {
            // Passing a null where deletes every row, and the returned count is the number of rows
            // removed.
            count = mDb.delete(getTableName(), where, whereArgs);
        } else {
        	// The caller's where is wrapped in parentheses so that an OR inside it cannot widen
        	// the match beyond this id. For example: (smsMode=1 OR vibeMode=1) AND (_id=?), with
        	// the id bound last.
        	String segment = itemId(url);
            count = mDb.delete(getTableName(), 
            		DatabaseUtils.concatenateWhere(where, getIdColumnName() + "=?"),
                    DatabaseUtils.appendSelectionArgs(whereArgs, new String[] { segment }));
        }

        // Observers are notified even when nothing matched and count is 0.
        getContext().getContentResolver().notifyChange(url, null);
        return count;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
		int count;
        if (isCollectionUri(url)) {
            // Collection updates use the caller's where unchanged, so a null where updates every
            // row.
            count = mDb.update(getTableName(), values, where, whereArgs);
        } else {
        	// For example, updating .../friendSettings/5 with where "smsMode=?" and args {"1"}
        	// runs with "(smsMode=?) AND (_id=?)" and args {"1","5"}.
        	String segment = itemId(url);
            count = mDb.update(getTableName(), values,  
            		DatabaseUtils.concatenateWhere(where, getIdColumnName() + "=?"),
                    DatabaseUtils.appendSelectionArgs(whereArgs, new String[] { segment }));
        }

        // As in delete, observers are notified regardless of how many rows changed.
        getContext().getContentResolver().notifyChange(url, null);
        return count;
	}
	
    private boolean isCollectionUri(Uri url) {
        // True only for the exact collection path; single-row and unknown URIs both return false,
        // so callers send them to the single-row branch.
        return mMatcher.match(url) == FRIEND_SETTINGS_CODE;
    }

    /**
     * The id of a single-row URI, .../friendSettings/7 gives "7". Any other URI is rejected.
     */
    private String itemId(Uri url) {
        if (mMatcher.match(url) != FRIEND_SETTINGS_ID_CODE) {
            throw new IllegalArgumentException("Unknown URL " + url);
        }
        // For .../friendSettings/7 the path segments are ["friendSettings", "7"], so index 1 is
        // the id, and the # pattern has already ensured that it is numeric.
        return url.getPathSegments().get(1);
    }

    private HashMap<String, String> getDefaultProjection() {
        return FRIEND_SETTINGS_LIST_PROJECTION;
    }

    private String getTableName() {
        return FRIEND_SETTINGS_TABLE_NAME;
    }
    
    private String getIdColumnName() {
        return FriendSettings._ID;
    }

    private String getDefaultSortOrder() {
        return FriendSettings.DEFAULT_SORT_ORDER;
    }

    private String getCollectionType() {
        return "vnd.zallalix.cursor.dir/vnd.zallalix.ringo.friendSettings";
    }
    
    private String getSingleType() {
        return "vnd.zallalix.cursor.item/vnd.zallalix.ringo.friendSettings";
    }

    private String[] getRequiredColumns() {
        // Checked by insert; every name in this array must be present in the values.
        return new String[] { FriendSettings.FRIEND_ID };
    }

    private void populateDefaultValues(ContentValues values) {
    }
    
    private String getNullColumnHack() {
        // SQLiteDatabase.insert uses this column to build a NULL insert when values are empty.
        return FriendSettings.FRIEND_ID;
    }
    
    private Uri getContentUri() {
        return FriendSettings.CONTENT_URI;
    }
    
    /**
     * Its constructor takes the database name and version from the outer class's getDbName and
     * getDbVersion, so changing those methods changes the file that is opened and whether it is
     * migrated.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, getDbName(), null, getDbVersion());
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Check to see if it is already there; if so, don't create;
            Cursor c = null;
            // If this probe query throws, c stays null and the table is created, just as when the
            // probe returns no rows.
            try {
                c = db.rawQuery(
                    "SELECT friendId FROM sqlite_master WHERE type='table' AND name='friendSettings'",
                    null);
            } catch (Exception e) {
                // do nothing
            }

            try {
            	if (c == null || c.getCount() == 0) {
            		// The fresh schema already contains every column that onUpgrade adds, so a new
            		// install needs no migration steps.
            		db.execSQL("CREATE TABLE " + FRIEND_SETTINGS_TABLE_NAME + " (" +
            				FriendSettings._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            				FriendSettings.FRIEND_ID + " INTEGER, " +
            				FriendSettings.LOOKUP_KEY + " TEXT, " +
            				FriendSettings.SMS_RINGTONE_URI + " TEXT, " + 
            				FriendSettings.SMS_MODE + " INTEGER, " + 
            				FriendSettings.LED_COLOUR + " INTEGER, " + 
            				FriendSettings.VIBE_MODE + " INTEGER, " +
            				FriendSettings.CONTACT_PRIORITY + " INTEGER" +
            				");");
            	}
            } finally {
                // Closing in finally releases the probe cursor even if CREATE TABLE throws.
                if (c != null) {
                    c.close();
                }
            }
        }

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			EPLog.e("friendSettings", "Upgrading database");
			// The steps build on each other: from version 1 both blocks run, adding ledColour,
			// vibeMode and contactPriority and then lookupKey, while from version 2 only the
			// lookupKey step runs.
			if (oldVersion < 2) {
				db.execSQL("ALTER TABLE " +
						FRIEND_SETTINGS_TABLE_NAME +
						" ADD " +
						FriendSettings.LED_COLOUR +
						" INTEGER");
				db.execSQL("ALTER TABLE " +
						FRIEND_SETTINGS_TABLE_NAME +
						" ADD " +
						FriendSettings.VIBE_MODE +
						" INTEGER");
				db.execSQL("ALTER TABLE " +
						FRIEND_SETTINGS_TABLE_NAME +
						" ADD " +
						FriendSettings.CONTACT_PRIORITY +
						" INTEGER");
			}
			
			if (oldVersion < 3) {
				db.execSQL("ALTER TABLE " +
						FRIEND_SETTINGS_TABLE_NAME +
						" ADD " +
						FriendSettings.LOOKUP_KEY +
						" TEXT");
                // Records the time the lookupKey column was added in the default shared
                // preferences; nothing in this provider reads that key.
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = settings.edit();
                editor.putLong("addedLookupKeyColToFriendSettingsAt", System.currentTimeMillis());
                // commit writes synchronously, so the timestamp is saved before onUpgrade returns.
                editor.commit();			
			
            }
		}
    }
    
    /**
     * Looks up Contacts.LOOKUP_KEY for the contact whose _id equals friendId, and returns the
     * initial empty string when the cursor is null, no row matches or the column is absent; a row
     * whose lookup key is NULL yields null.
     */
    public static String getLookupKeyForFriend(Context context, String friendId) {
    	Uri uri = Contacts.CONTENT_URI;
        String projection[] = {Contacts._ID, Contacts.LOOKUP_KEY};
        String selection = Contacts._ID + " = ?";
        String selectionArgs[] = {friendId};
        
        String lookupKey = "";
        
        Cursor contactsCursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
        if (contactsCursor != null) {
        	try {
        		// Only the first row is read; the selection is on the contacts _id, so at most one
        		// row matches.
        		if (contactsCursor.moveToNext()) {
        			int colId = contactsCursor.getColumnIndex(Contacts.LOOKUP_KEY);
        			if (colId != -1) {  // column may be missing
        				lookupKey = contactsCursor.getString(colId);
        			}   
        		}
        	} finally {
        		contactsCursor.close();
        	}
	        
        }    
        
        return lookupKey;
    }

    /**
     * Sends this provider's own collection URI through the content resolver, so the query goes
     * through query() with the projection map applied, and four columns of each row are logged.
     */
    public static void logFriendSettings(Context context) {
        Uri uri = FriendSettings.CONTENT_URI;
    	String[] projection = {FriendSettings._ID, FriendSettings.FRIEND_ID, FriendSettings.LOOKUP_KEY, FriendSettings.SMS_RINGTONE_URI};
        Cursor friendSettingsCursor = context.getContentResolver().query(
        		uri, projection, null, null, null);
        // moveToFirst returns false on an empty table, so nothing is logged and the cursor is just
        // closed.
        if (friendSettingsCursor.moveToFirst()) {
        	do {
        		int id = friendSettingsCursor.getInt(friendSettingsCursor.getColumnIndex(FriendSettings._ID));
        		int friendId = friendSettingsCursor.getInt(friendSettingsCursor.getColumnIndex(FriendSettings.FRIEND_ID));
        		String lookupKey = friendSettingsCursor.getString(friendSettingsCursor.getColumnIndex(FriendSettings.LOOKUP_KEY));
        		String ringtoneUri = friendSettingsCursor.getString(friendSettingsCursor.getColumnIndex(FriendSettings.SMS_RINGTONE_URI));
        		EPLog.i(TAG, "id = " + id + " friendId = " + friendId + " lookupKey = " + lookupKey + "  tone uri = " + ringtoneUri);
        	} while (friendSettingsCursor.moveToNext());
        }
        friendSettingsCursor.close();
    }
    
    /**
     * For each contact it logs the id, name and, when present, the lookup key, then queries that
     * contact's raw contacts and, for each raw contact, its entity rows, giving three levels of
     * nested queries that are each closed in finally.
     */
    public static void logContacts(Context context) {
    	Uri uri = Contacts.CONTENT_URI;
        String projection[] = {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.LOOKUP_KEY};
        
        Cursor contacts = context.getContentResolver().query(uri, projection, null, null, null);
        if(contacts != null){
            try {
                while(contacts.moveToNext()){
                    int contactId = contacts.getInt(contacts.getColumnIndex(Contacts._ID));
                    String name = contacts.getString(contacts.getColumnIndex(Contacts.DISPLAY_NAME));
                    int colId = contacts.getColumnIndex(Contacts.LOOKUP_KEY);
                    if (colId != -1) {  // column may be missing
                    	String lookupKey = contacts.getString(colId);
                    	EPLog.i(TAG, "contacts id = " + contactId + " name = " + name + " and lookupKey = " + lookupKey);
                    } else {
                    	EPLog.i(TAG, "contacts id = " + contactId + " name = " + name);
                    }
                    
                    // Selects the raw contacts that belong to the current contact, with the
                    // contact id bound as a string argument.
                    Cursor rawContactCursor = 
                    	context.getContentResolver().query(
                            RawContacts.CONTENT_URI,
                            new String[]{RawContacts._ID},
                            RawContacts.CONTACT_ID + "=?",
                            new String[]{String.valueOf(contactId)}, null);
                    if(rawContactCursor != null){
                        try {
                            while(rawContactCursor.moveToNext()){
                                int rawContactId = rawContactCursor.getInt(rawContactCursor.getColumnIndex(RawContacts._ID));
                                EPLog.i(TAG, "    has raw contacts id = " + rawContactId);
                                
                                // Builds .../raw_contacts/<id>/entity, which returns the raw
                                // contact's data rows together with its own columns.
                                Uri rawContactUri = ContentUris.withAppendedId(
                                		RawContacts.CONTENT_URI, rawContactId);
                                Uri entityUri = Uri.withAppendedPath(
                                		rawContactUri, Entity.CONTENT_DIRECTORY);
                                Cursor c = context.getContentResolver().query(entityUri, 
                                        new String[] {
                                            RawContacts.SOURCE_ID,
                                            Entity.DATA_ID,
                                            Entity.MIMETYPE,
                                            Entity.DATA1
                                        }, null, null, null);
                                try {
        	                        while (c.moveToNext()) {
        	                            String sourceId = c.getString(0);
        	                            // Entity rows whose DATA_ID is NULL carry no data row and
        	                            // are not logged; only the MIME type and DATA1 of the
        	                            // other rows are written.
        	                            if (!c.isNull(1)) {
        	                                String mimeType = c.getString(2);
        	                                String data = c.getString(3);
        	                                EPLog.i(TAG, "        with maimetype = " + mimeType + " and data " + data);
        	                            }
        	                        }
                                } finally {
                                    c.close();
                                }
                            }
                        } finally {
                            rawContactCursor.close();
                        }
                    }
                }
            } finally {
                contacts.close();
            }
       }
    }
    
    
    
}
