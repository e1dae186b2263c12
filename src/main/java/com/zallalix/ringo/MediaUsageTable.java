package com.zallalix.ringo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Stores information about the audio media files linked from Contacts Provider
 * so that Ringo can do something if they go away.
 */
public class MediaUsageTable extends SimpleTable {
    /**
     * Tag used when logging from this table.
     */
    public static final String TAG = "com.zallalix.ringo.MediaUsageTable";
    public static final String TABLE_NAME = "media";
    public static final String DEFAULT_SORT_ORDER = "media_uri";

    /**
     * Entries pair by position with CURSOR_COL_INIT, so a column added here needs its SQL type at
     * the same index there.
     */
    public static final String[] CURSOR_COLS = {
        "_id",                                  // 0 - For SimpleProvider
        MediaUsageTable.TYPE,                   // 1 - The usage type, one of the TYPE_ values below
        MediaUsageTable.FLAGS,                  // 2 - flags as per FLAGS_ defines below
        MediaUsageTable.USAGE_URI,              // 3 - The usage uri for which this data applies
        MediaUsageTable.MEDIA_URI,              // 4 - The content Uri for the media
        MediaUsageTable.FILE_URI,               // 5 - The actual path in the media database
        MediaUsageTable.TITLE,                  // 6 - The title of the media as found in the media database
        MediaUsageTable.ARTIST,                 // 7 - The artist of the media as found in the media database
        MediaUsageTable.ALBUM                   // 8 - The album of the media as found in the media database
    };

    /**
     * SQL types for CURSOR_COLS, by position; only the first, "_id", is an auto-incrementing key.
     */
    static final String[] CURSOR_COL_INIT = {
        "INTEGER PRIMARY KEY AUTOINCREMENT",
        "INTEGER",
        "INTEGER",
        "STRING",
        "STRING",
        "STRING",
        "STRING",
        "STRING",
        "STRING"
    };
    
    // Return the instance, or null if it has not been created yet
    
    public static MediaUsageTable getInstance() {
        // Null until the constructor runs. Every static helper below dereferences it, so calling
        // them before the table exists throws NullPointerException.
        return mInstance;
    }
    
    // The usage type, one of the TYPE_ values below
    
    public static final String TYPE = "type";
    
    // The uri the media is used for, may be null when only the type identifies the usage
    
    public static final String USAGE_URI = "usage_uri";
    
    // The content uri of the media as used by Ringo
    
    public static final String MEDIA_URI = "media_uri";
    
    // The file uri the media resolves to, used to check for disappearances of the underlying file

    public static final String FILE_URI = "file_uri";
    
    // Metadata of the media as found in the media database
    
    public static final String TITLE = "title";
    public static final String ARTIST = "artist";
    public static final String ALBUM = "album";

    // Additional control

    public static final String FLAGS = "flags";
    static final long FLAGS_NONE = 0;
    
    /**
     * These values index mTypeName and go into the type column, so they must stay 0..3 with no
     * gaps. A new type needs a name there, or logging in putUsage throws
     * ArrayIndexOutOfBoundsException.
     */
    static final int TYPE_DEFAULT_RINGTONE = 0;
    static final int TYPE_DEFAULT_SMS_TONE = 1;
    static final int TYPE_FRIEND_RING_TONE = 2;
    static final int TYPE_FRIEND_SMS_TONE = 3;
    
    // For cosmetic logging and debugging only...
    
    static final String mTypeName[] = {
        "TYPE_DEFAULT_RINGTONE",
        "TYPE_DEFAULT_SMS_TONE",
        "TYPE_FRIEND_RING_TONE",
        "TYPE_FRIEND_SMS_TONE"
    };
    
    // Gets the nullColumnHack
    
    @Override
    public String getNullColumnHack() {
    	return TYPE;
    }    

    // Get the table name
    
    @Override
    public String getTableName() {
    	return TABLE_NAME;
    }
    
    // Get the list of columns to return for all cursors
    
    @Override
    public String[] getCursorCols() {
    	return CURSOR_COLS;
    }
    
    // Get the list of columns names and What They Are
    
    @Override
    public String[] getCursorColInit() {
        return CURSOR_COL_INIT;
    }
    
    // Get the default sort order

    @Override
    public String getDefaultSortOrder() {
    	return DEFAULT_SORT_ORDER;
    }

    // Construct with reference to our provider
    
    MediaUsageTable(SimpleProvider sp) {
        super(sp);
        
        // For singleton-like usage

        mInstance = this;
    }
    
    // Store a record for where we retreived a particular usage uri - in the contact provider
    // for example where the contactId is the usage uri...

    public static void putUsage(Context context, int type, String usageUri, String mediaUri) {
    	// Null, silence or default media has no file to watch, so any existing record is removed
    	// rather than stored.
    	boolean removeUsage = mediaUri == null || Utils.uriForSilence(context, mediaUri);
    	if (removeUsage == false) {
    		removeUsage = Utils.uriForDefault(mediaUri);
    	}	
    	if (removeUsage == true) { 
            removeUsage(context, type, usageUri);
    		return;
    	}
    	
    	// We should have the file Uri for this media uri - it may exist or may not exist but
    	// we need a uri to store in the watchdog database.

    	ContentValues cv = new ContentValues();
    	// The lookup fills cv, including FILE_URI. If the content uri can't be resolved, nothing
    	// is written and any existing row is left unchanged.
    	boolean valid = Utils.getValuesForExistingContentUri(context, Uri.parse(mediaUri), cv);

    	if (valid == false) {
    		EPLog.i(TAG, String.format("putUsage - content uri %s not found, doing nothing", mediaUri));
    		return;
    	}
    	
    	String fileUri = cv.getAsString(FILE_URI);
    	// The default types are stored without a usage uri, so their log lines leave it out.
    	if ((type != TYPE_DEFAULT_RINGTONE) && (type != TYPE_DEFAULT_SMS_TONE)) {
    		if (fileUri != null) {
    			EPLog.i(TAG, String.format("putUsage - for %s usageUri %s content uri %s file uri is %s", mTypeName[type], usageUri, mediaUri, fileUri));
    		} else {
    			EPLog.i(TAG, String.format("putUsage - for %s usageUri %s content uri %s ", mTypeName[type], usageUri, mediaUri));
    		}	
    	} else {
    		if (fileUri != null) {
    			EPLog.i(TAG, String.format("putUsage - for %s content uri %s file ui is %s", mTypeName[type], mediaUri, fileUri));
    		} else {
    			EPLog.i(TAG, String.format("putUsage - for %s content uri %s ", mTypeName[type], mediaUri));
    		}	
    	}

    	// Put after the lookup, so these keys hold the caller's values in the stored row.
    	cv.put(TYPE, type);
    	cv.put(USAGE_URI, usageUri);
    	cv.put(MEDIA_URI, mediaUri);

    	int nup = 0;
    	
    	// Update first and insert only when no row matched, so each (type, usageUri) pair keeps
    	// one row. With a null usageUri the match is on type alone, and every row of that type is
    	// updated.
    	if (usageUri != null) {
    	    String whereClause = "";
    	    whereClause += TYPE;
    	    whereClause += " = ? ";
    	    whereClause += " AND ";
    	    whereClause += USAGE_URI;
    	    whereClause += " = ? ";
    	    String[] whereArgs = { String.valueOf(type), usageUri };
    	    nup = context.getContentResolver().update(MediaUsageTable.getInstance().getContentUri(), cv, whereClause, whereArgs);
    	} else {
    	    String whereClause = "";
    	    whereClause += TYPE;
    	    whereClause += " = ?  ";
    	    String[] whereArgs = { String.valueOf(type) };
    	    nup = context.getContentResolver().update(MediaUsageTable.getInstance().getContentUri(), cv, whereClause, whereArgs);
    	}
    	if (nup < 1) {
    		context.getContentResolver().insert(MediaUsageTable.getInstance().getContentUri(), cv);
    	}
    }
    
    // Remove a media uri record, or just delete rows by type...

    public static void removeUsage(Context context, int type, String usageUri) {
    	// Only removal checks this flag. putUsage writes rows whether or not the watchdog is
    	// enabled.
    	if (Utils.enableMediaWatchdog() == false) {
    		return;
    	}
    	// A null usageUri deletes every row of the given type.
    	if (usageUri != null) {
    	    String whereClause = "";
    	    whereClause += TYPE;
    	    whereClause += " = ? ";
    	    whereClause += " AND ";
    	    whereClause += USAGE_URI;
    	    whereClause += " = ? ";
    	    String[] whereArgs = { String.valueOf(type), usageUri };
    	    context.getContentResolver().delete(MediaUsageTable.getInstance().getContentUri(), whereClause, whereArgs);
    	} else {
    	    String whereClause = "";
    	    whereClause += TYPE;
    	    whereClause += " = ?  ";
    	    String[] whereArgs = { String.valueOf(type) };
    	    context.getContentResolver().delete(MediaUsageTable.getInstance().getContentUri(), whereClause, whereArgs);
    	}
    }

    // Support for getting the default ringtone uri from the database - this might be null if there
    // is no record for it...
    
    public static Uri getUsageUriForDefaultRingtone(Context context) {
    	String cursorFields[] = { MediaUsageTable.MEDIA_URI };
	    String whereClause = "";
	    whereClause += MediaUsageTable.TYPE;
	    whereClause += " = ? ";
	    whereClause += "  ";
	    String[] whereArgs = { String.valueOf(MediaUsageTable.TYPE_DEFAULT_RINGTONE) };
		// No sort order is passed, so if several rows share the type, which one comes first is not
		// defined. Returns the stored media uri, or null when there is no row or no cursor.
		// putUsage never stores a null media uri, so parse gets a value.
		Cursor c = context.getContentResolver().query(MediaUsageTable.getInstance().getContentUri(), cursorFields, whereClause, whereArgs, null);
        Uri result = null;
        if (c != null) {
            if (c.moveToFirst() == true) {
                result = Uri.parse(c.getString(c.getColumnIndex(MediaUsageTable.MEDIA_URI)));
            }
            c.close();
        }
	    return result;
    }
    
    // The instance set by the constructor

    static MediaUsageTable mInstance;
}
