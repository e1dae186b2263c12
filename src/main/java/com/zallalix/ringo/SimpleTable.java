/*
 * Gives a content provider the SQLite and content-URI handling for one table. Subclasses supply
 * the table name, the column names with their SQL type clauses, a null-column hack and a default
 * sort order. The base class builds the table and runs query, insert, update and delete on the
 * database that the provider returns. Item URIs match the id column against the second path
 * segment, and each write notifies the content resolver.
 */
package com.zallalix.ringo;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.HashMap;

public abstract class SimpleTable implements BaseColumns {
	
	/**
	 * Maps each column name to itself. createTable fills it and query passes it to
	 * SQLiteQueryBuilder for collection URIs, so requested columns are looked up in it. It is null
	 * until createTable has run.
	 */
	private HashMap<String, String> mColumnProjection;
	SimpleProvider mProvider;
	
	SimpleTable(SimpleProvider provider){
		mProvider = provider;
	}
	
	public abstract String getTableName();
	
    public abstract String[] getCursorCols();
    
    /**
     * Entry i is the type and constraint text written after column i of getCursorCols, so this
     * array needs at least as many entries.
     */
    public abstract String[] getCursorColInit();
    
    protected abstract String getNullColumnHack();
    
	public abstract String getDefaultSortOrder();
	
	public String getIdColumnName(){
		return "_id";
	}
	
	/**
	 * Keys that insert requires in the supplied values; the empty default requires none.
	 */
	public String[] getRequiredColumns(){
		return new String[0];
	}
	
    /**
     * For a table named t, the URI is the fixed authority followed by /t, and insert appends the
     * new row id to it.
     */
    public Uri getContentUri(){
    	String s = "content://com.zallalix.ringo.MediaUsageProvider/" + getTableName();
    	return Uri.parse(s);
    }
    
    public void createTable(SQLiteDatabase db){
    	
    	Cursor c = null;
    	// A failed lookup is swallowed and leaves c null, which the next block treats like a
    	// missing table, so CREATE TABLE runs.
    	try {
    		// look the table up in the schema; no rows means it doesn't exist yet
    		c = db.rawQuery("SELECT name" + 
    				" FROM sqlite_master WHERE type='table' AND name='" + getTableName() + "'", null);
    	} catch (Exception e) {
    	}
    	
    	try {
    		// Example: columns {_id, name} with inits {INTEGER PRIMARY KEY, TEXT} on table t build
    		// CREATE TABLE t (_id INTEGER PRIMARY KEY, name TEXT); with a comma only between
    		// entries.
    		if ((c == null) || (c.getCount() == 0)){
	    		String s = "CREATE TABLE " + getTableName() + " (";
	    		for (int i = 0; i < getCursorCols().length; i++){
	    			s += getCursorCols()[i];
	    			s += " ";
	    			s += getCursorColInit()[i];
	    			if (i+1 < getCursorCols().length){
	    				s += ", ";
	    			}
	    		}
	    		s += ");";
	    		db.execSQL(s);
    		}	
    	} finally {
    		if (c != null) {
    			c.close();
    		}
    	}
    	
    	mColumnProjection = new HashMap<String, String>();
    	for (int i = 0; i < getCursorCols().length; i++){
    		mColumnProjection.put(getCursorCols()[i], getCursorCols()[i]);
    	}
    }

    
    public Cursor query(Context ctx,
    		Uri uri, 
    		boolean isCollectionUri,
	        String[] projection,
	        String selection,
	        String[] selectionArgs,
	        String sortOrder) {
    	
    	SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(getTableName());

        if (isCollectionUri) {
        	qb.setProjectionMap(mColumnProjection);
        } else {
            // For .../t/5 this adds _id='5', quoted by sqlEscapeString. No projection map is set
            // on this path.
            qb.appendWhere(getIdColumnName() + "=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
        }

        // If no sort order is specified use the default
        String orderBy;
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = getDefaultSortOrder();
        } else {
            orderBy = sortOrder;
        }

        // Get the database and run the query
        Cursor c = qb.query(mProvider.getDatabase(), projection, selection, selectionArgs,
                null, null, orderBy);

        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(ctx.getContentResolver(), uri);
        return c;
    }

   
    
    public Uri insert(Context ctx, Uri uri, boolean isCollectionUri, ContentValues initialValues) {
        ContentValues values;
        // The values are copied so that the checks and defaults work on a separate set; a null
        // argument becomes an empty set.
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

    	if (!isCollectionUri){
            throw new IllegalArgumentException("Unknown URL " + uri);
    	}
    	
    	for (String colName : getRequiredColumns()){
            if (values.containsKey(colName) == false) {
                throw new IllegalArgumentException("Missing column: " + colName);
            }
    	}

        populateDefaultValues(values);

        SQLiteDatabase db = mProvider.getDatabase();
        long rowID = db.insert(getTableName(), getNullColumnHack(), values);
        // SQLiteDatabase.insert returns -1 on failure, so only a positive row id counts. The new
        // item URI, such as .../t/7, is notified and returned.
        if (rowID > 0) {
            Uri newUri = ContentUris.withAppendedId(getContentUri(), rowID);
            ctx.getContentResolver().notifyChange(newUri, null /* observer */);
            return newUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    private void populateDefaultValues(ContentValues values) {
    	
    }
    
    public int delete(Context ctx, Uri uri, boolean isCollectionUri, String where, String[] whereArgs) {
        SQLiteDatabase db = mProvider.getDatabase();
    	int count;
        if (isCollectionUri) {
            count = db.delete(getTableName(), where, whereArgs);
        } else {
            String segment = uri.getPathSegments().get(1);
            // The id test is inlined and the caller's where is wrapped: where a=? on .../t/5 gives
            // _id='5' AND (a=?), so whereArgs bind only the caller's placeholders.
            count = db.delete(getTableName(), getIdColumnName() + "=" + DatabaseUtils.sqlEscapeString(segment)
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
        }

        // The given URI is notified even when no row matched.
        ctx.getContentResolver().notifyChange(uri, null /* observer */);
        return count;
    }

    public int update(Context ctx, Uri uri, boolean isCollectionUri, ContentValues values, String where, String[] whereArgs) {
    	SQLiteDatabase db = mProvider.getDatabase();
    	int count;
        if (isCollectionUri) {
            count = db.update(getTableName(), values, where, whereArgs);
        } else {
            String segment = uri.getPathSegments().get(1);
            // Combines the id and the caller's where in the same way as delete.
            count = db.update(getTableName(), values, getIdColumnName() + "=" + DatabaseUtils.sqlEscapeString(segment)
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
        }

        ctx.getContentResolver().notifyChange(uri, null /* observer */);
        return count;
    }

    public String getContentCollectionType(SimpleProvider provider){
    	// For table t this yields vnd.android.cursor.dir/vnd.<getClassName result>.t; the item
    	// type differs only in its prefix.
    	return "vnd.android.cursor.dir/vnd." + provider.getClassName() + "." + getTableName();
    }
    
    public String getContentItemType(SimpleProvider provider){
    	return "vnd.android.cursor.item/vnd." + provider.getClassName() + "." + getTableName();
    }
    
    public void clear(Context ctx){
		// Sends the delete through the content resolver with no selection on the collection URI,
		// so whichever provider serves that URI handles it.
		ctx.getContentResolver().delete(getContentUri(), null, null);
    }
    
}
