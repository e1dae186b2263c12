/*
 * A content provider over media_usage.db that exposes the media usage and recent tones tables
 * through the SimpleProvider base, which reads the database name, class name and version from the
 * overrides here. Static helpers clear stored media usage through the MediaUsageTable singleton.
 */
package com.zallalix.ringo;

import android.content.Context;

public class MediaUsageProvider extends SimpleProvider {
	private static final String TAG = "MediaUsageProvider";
	public static final String AUTHORITY = "com.zallalix.ringo.MediaUsageProvider";
	private static final String DATABASE_NAME = "media_usage.db";
    private static final int DATABASE_VERSION = 1;

    @Override
    public String getDatabaseName() {
        return DATABASE_NAME;
    }

    @Override
    public String getClassName() {
        return "com.zallalix.ringo.MediaUsageProvider";
    }

    @Override
    public int getDbVersion() {
        return DATABASE_VERSION;
    }

    
    /**
     * Tables are registered in the constructor, so they are in mTables before the system calls
     * onCreate.
     */
    public MediaUsageProvider() {
    	//create tables that can be accessed through this provider
    	mTables.add(new MediaUsageTable(this));
    	mTables.add(new RecentTonesProvider(this));
    }

    public static void clearDatabase(Context context) {
    	MediaUsageTable mediaUsageTable = MediaUsageTable.getInstance();
    	mediaUsageTable.clear(context);
    }

    //
    // Public methods that call table methods
    //
    
    public static void clearJobs(Context context) {
    	// Does the same as clearDatabase: both clear the MediaUsageTable singleton.
    	MediaUsageTable mediaUsageTable = MediaUsageTable.getInstance();
    	mediaUsageTable.clear(context);
    }

    @Override
    public boolean onCreate() {
        return super.onCreate();
    }
    
    @Override
    protected int getCurrentDbVersion() {
        return MediaUsageProvider.DATABASE_VERSION;
    }    

}
