/*
 * Shows the device's contacts in a scrolling list, filtered by a contact group saved in default
 * shared preferences under "viewGroup", with each row marking voicemail, custom ringtone and SMS
 * tone settings. doQuery builds the projection, base URI and where clause from GroupManager, and
 * runs the query either synchronously or through the query handler. The adapter binds cheap fields
 * at once and leaves the photo and tone titles to bindViewLate. The scroll listener keeps
 * mOnTheMove current, and 500 ms after scrolling stops a worker thread posts a lateBindRunnable
 * for every visible row not yet late-bound. A group dialog changes the filter, and tapping a row
 * opens FriendEditor for that contact.
 */
package com.zallalix.ringo;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.text.Collator;
import java.util.Formatter;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lists contacts with their ring and SMS tones; selecting one opens its editor.
 */
public class FriendsFastTabList extends BigThumbList implements
		AbsListView.OnScrollListener, 
		View.OnClickListener  {

	final static boolean doProfileTracing = false;
	static final boolean DBG = false;

	/**
	 * Bundle key used by onSaveInstanceState to store the adapter's sort mode, which onCreate
	 * reads back.
	 */
	static final String SORT_MODE_KEY = "sortMode";

/**
 * Negative ids for pseudo-groups; getGroupPref returns CONTACTS_WITH_NUMBERS_METAGROUP (-3) when
 * no group has been saved yet.
 */
static	final long ALL_CONTACTS_METAGROUP = -1;
static	final long CONTACTS_WITH_NUMBERS_METAGROUP = -3;
static	final long STARRED_CONTACTS_METAGROUP = -4;
static	final long STREQUENT_CONTACTS_METAGROUP = -5;

/**
 * Shared by startQuery and cancelOperation, so each new doQuery drops any async query still
 * pending from an earlier call.
 */
final int MY_QUERY_TOKEN = 42;

static final String TAG = "com.zallalix.ringo.FriendsFastTabList";
static final boolean logGroups = false;
static final boolean logThisFile=false;

/**
 * Read once when the class loads; when true, bindViewLate still shows the tone icons but skips
 * looking up ringtone titles.
 */
static boolean hideTonesOnList = Utils.hideTonesOnList();

	// to save having to allocate and deallocate these each time trough.
	static StringBuilder sFormatBuilder=new StringBuilder();
	static Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());
	/**
	 * Projection for every query; doQuery overwrites index 0 with the group manager's id column,
	 * and both setUpColumnIndices and onListItemClick locate the contact id through
	 * CURSOR_COLS[0].
	 */
	String[] CURSOR_COLS = { ContactAccessor.getInstance().People_ID, ContactAccessor.getInstance().People_ID,
      		 ContactAccessor.getInstance().People_NAME, ContactAccessor.getInstance().People_CUSTOM_RINGTONE,
       		 ContactAccessor.getInstance().People_SEND_TO_VOICEMAIL , ContactAccessor.getInstance().People_CUSTOM_RINGTONE}; // first column is replaced per group filter in doQuery
	
    /**
     * Non-null only while a late-bind worker runs; startLateBindThread checks it so a second
     * worker is never started over a running one.
     */
    Thread mLateBindThread;
    
    ContactListAdapter mAdapter;
    
    IBinder mInputMethodToken;
    
	// for the new and improved contact picker
	long mSelectedId=-1;
	Uri mSelectedUri;

	/**
	 * Assigned in doQuery from the current group filter and used as the content URI for both query
	 * paths.
	 */
	Uri mBaseUri;
	String mSortOrder;
	static final int CHOOSE_GROUP_MENU = 2;
	static final int KEYBOARD_MENU  = 3;

	/**
	 * Created with the activity on the UI thread; the timer, worker and header refresh post
	 * through it so their view changes run on that thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * True while the list is touch-scrolled or flung; bindView then defers late binding, and the
	 * worker loop stops early.
	 */
	private boolean mOnTheMove = false;

	/**
	 * Holds parallel arrays of group ids, names, titles and system ids, indexed from 0 to
	 * mNumberOfGroups - 1.
	 */
	GroupManager mGroupManager = new GroupManager();

	// where clause to filter on the group
	String mExtraWhereForGroup;
	// group id to filter on. Choose default.
	long mGroupFilterId;
	// group name (title) to filter on. Choose default.
	String mGroupFilterName;
	// system identifier of group to filter on
	String mSystemGroupFilterName;
	// displays the title
	TextView mGroupHeaderTextView;


	public FriendsFastTabList() {
        mInputMethodToken = null;
    }

    /** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
       	// Groups are loaded before any query, so refreshGroupFilter can resolve the saved id to a
       	// name when changeSortMode triggers doQuery.
       	mGroupManager.getGroupsList(this,true);
        
          setContentView(R.layout.friends_fast_tab_controls);
  
          setContainers(R.id.progressContainer,android.R.id.list);

    	// Sort mode 0 unless a saved instance state carries another value under SORT_MODE_KEY.
    	int sortMode = 0;
    	setTitle("Pick Contact");   	
 
    	if (savedInstanceState != null) {
            sortMode = savedInstanceState.getInt(SORT_MODE_KEY, sortMode);
        }

    	mBaseUri =  null;
        // Placeholder; changeSortMode replaces it with name ascending whenever the mode differs
        // from the adapter's current one.
        mSortOrder = "artist_key";

        ListView lv = getListView();

        mGroupHeaderTextView = (TextView)findViewById(R.id.friends_header_group_name);
        // On a fresh start the name is not set yet; refreshGroupFilter updates this header once
        // doQuery runs.
        mGroupHeaderTextView.setText(mGroupFilterName);
        lv.setItemsCanFocus(false);
        
        lv.setOnScrollListener(this);
            
        // We manually save/restore the listview state
        mAdapter = new ContactListAdapter(this, 
    			lv,
    			R.layout.friends_tab_list_item,
    			new String[] {},
    			new int[] {});
        setListAdapter(mAdapter);
        lv.setTextFilterEnabled(true);
        lv.setSaveEnabled(false);

        
        // Strips the last path segment to get the collection URI, e.g. path /people/42 becomes
        // /people, and only when that base equals mBaseUri is 42 taken as the selected id.
        if (mSelectedUri!= null) {
        	// need the mSelectedId
        	Uri.Builder builder = mSelectedUri.buildUpon();        	
        	String s = mSelectedUri.getEncodedPath();
        	   int idx = s.lastIndexOf('/');
        	   if (idx >= 0) {
        		   s = s.substring(0,idx);
        	   }
        	   builder.encodedPath(s);
        	   Uri tempUri = builder.build();
        	   EPLog.i(TAG,"Selected Uri: "+mSelectedUri);
        	   EPLog.i(TAG,"Selected base Uri: "+tempUri);
        	   EPLog.i(TAG,"Base Uri: "+mBaseUri);
        	   boolean equal = tempUri.equals(mBaseUri);
            if (equal) {
          	  mSelectedId = ContentUris.parseId(mSelectedUri) ;
            }
        }
        
		// Runs the first query, but only if sortMode differs from the adapter's current mode.
		changeSortMode(sortMode);
        
    	setTitle(mGroupFilterName);
    }
	
	   /*
     * onRestart
     * @see android.app.Activity#onRestart()
     */
	@Override
    public void onRestart() {
    	super.onRestart();
    	// onStop released the cursor, so coming back needs a fresh async query.
    	doQuery(false,null);
    }

	/*
     * On Key down
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        
        switch(keyCode) {
            // The search key opens or closes the soft keyboard for the list's text filter and is
            // consumed so the default search does not start.
            case KeyEvent.KEYCODE_SEARCH:
              	doToggleKeyboard();
                handled = true;
                break;         

        }
        if (handled) return handled;
        return super.onKeyDown(keyCode, event);
    }

	
 
       
    /* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

        menu.add(0,CHOOSE_GROUP_MENU,0,"Display Group").setIcon(R.drawable.display_group_menu);
        super.onCreateOptionsMenu(menu);
        menu.add(0,KEYBOARD_MENU,0,"Search").setIcon(android.R.drawable.ic_menu_search);
        return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		  case CHOOSE_GROUP_MENU:
			  doChooseGroup();
			  break;
		case KEYBOARD_MENU:
        	doToggleKeyboard();
        	break;
		}
		// Both custom items still pass through to the superclass, whose result is returned.
		return super.onOptionsItemSelected(item);
	}

    @Override
	protected void onSaveInstanceState(Bundle outState)
	{
        super.onSaveInstanceState(outState);
        // Scroll position and focus are saved by hand because automatic saving is disabled on the
        // list; the sort mode is read back in onCreate.
        outState.putParcelable("liststate", getListView().onSaveInstanceState());
        outState.putBoolean("focused", getListView().hasFocus());
        outState.putInt(SORT_MODE_KEY, mAdapter.getSortMode());
    }
	
    /* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
	    // Drops the cursor while the activity is not visible and marks the adapter as loading;
	    // onRestart queries again.
	    mAdapter.setLoading(true);
		mAdapter.changeCursor(null);
	}

	/*
     * Change Sort Mode 
     */
	boolean changeSortMode(int mode) {
        boolean refresh = false;
        // Only a real change of mode triggers a query; the return value tells the caller whether
        // one started.
        if (mode != mAdapter.getSortMode()) {
            mAdapter.setSortMode(mode);
            // The sort order is name ascending whatever the mode value is.
            mSortOrder = ContactAccessor.getInstance().People_NAME+" ASC";
            doQuery(false,null);
            refresh = true;
        }
        return refresh;
    }

	   /** 
     * Perform search
     */
    @Override
    public Cursor doQuery(boolean syncQuery,String argFilterString) {

    	// Cancels any pending async query first, so its late result cannot replace this one.
    	getQueryHandler().cancelOperation(MY_QUERY_TOKEN);
    	StringBuilder where2 = new StringBuilder();
    	// fill in group filter description
    	refreshGroupFilter();
    	mGroupManager.setFilterId(mGroupFilterId);
    	// Projection column 0, base URI and group where clause all come from GroupManager after
    	// setFilterId.
    	CURSOR_COLS[0] = mGroupManager.getFilterCol0();
    	mBaseUri = mGroupManager.getFilterBaseUri();
    	StringBuilder extraWhereClause =  mGroupManager.getFilterWhere();
        
    	String[] query_args = null;
    	
    	// check for search string
    	if (argFilterString != null) {
	    	// Example: the filter "jo sm" gives args "%jo%" and "%sm%" and the where clause "NAME
	    	// LIKE ? AND NAME LIKE ?", so both words must occur in the name; a double space yields
	    	// an empty term whose "%%" matches any name.
	    	String[] search_terms = argFilterString.split(" ");
	    	query_args = new String[search_terms.length];
	    	
	    	Collator myCollator = Collator.getInstance();
	    	myCollator.setStrength(Collator.PRIMARY);
	    
	    	// each search word must appear somewhere in the name
	    	for (int i=0; i<search_terms.length; i++) {
	    		query_args[i] = "%" + search_terms[i]+"%"; 
    		}
	    	for (int i=0; i<search_terms.length; i++) {
	    		if (i>0) where2.append(" AND ");
	    		where2.append(ContactAccessor.getInstance().People_NAME+" LIKE ?");
	    	}
    	} else {
    		// Without a filter, only contacts with a non-empty name are listed; the trailing space
    		// keeps the group clause readable when appended.
    		where2.append(ContactAccessor.getInstance().People_NAME+" != ''"+" ");  // skip contacts with empty names
    	}
    	// group constraints
    	if (extraWhereClause != null) {
    	
	    		// The group constraint is added after either the search or the non-empty-name
	    		// clause.
	    		where2.append(" AND " + extraWhereClause);
    	}

	    Cursor cursor=null;
    	EPLog.i("PickContact","doQuery with query "+mBaseUri+" where: "+where2.toString());
	    // The synchronous path returns the cursor directly; the async path always returns null and
	    // only starts the query.
	    if (syncQuery) try {
	
	    	cursor = getContentResolver().query(mBaseUri, CURSOR_COLS, where2.toString(), query_args, mSortOrder);
	    	  // Column names are only logged, as a check on the projection.
	    	  String[] cols = cursor.getColumnNames();
	    	  EPLog.i("PickContact","cols: ");
	    	  for (int i=0; i< cols.length; i++) {
	    		  EPLog.i("PickContact",cols[i]);
	    		  
	    	  }

	    } catch (UnsupportedOperationException e) {
	    	EPLog.e("PickContact", "Exception: ", e);
	    	cursor=null;
	    }
	    else {
	    	// The adapter is marked loading and the progress spinner shown before the async query
	    	// starts.
	    	mAdapter.setLoading(true);
	        setProgressBarIndeterminateVisibility(true);
	    	getQueryHandler().startQuery(MY_QUERY_TOKEN, null, mBaseUri, CURSOR_COLS, where2.toString(), query_args, mSortOrder);
	    }
	    return cursor;
    }
     

	/*
     * onListItemClick
     * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
     */
    @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        // Opens FriendEditor with ACTION_EDIT on the friend URI built from the row's id column.
        Intent i = new Intent(Intent.ACTION_EDIT);
        i.setClass(this, FriendEditor.class);
  		   	
        try {
    	   	// Switch to the edit friend activity
    	   	Cursor C = (Cursor) mAdapter.getItem(position);
            String friendId = C.getString(C.getColumnIndex(CURSOR_COLS[0]));
            Uri friendUri = ContactAccessor.getInstance().friendUriForId(friendId);
    	   	i.setData(friendUri);
    	   	startActivity(i);
 
        } catch (Exception e2) {
        	EPLog.e("FriendsTabList","onListItemClick",e2);
        }
    }

	/**
	 * Reads the People_ID column at the adapter cursor's current row and records both the id and
	 * its friend URI as the selection.
	 */
	void setSelected(Cursor c) {
    	// persistent Id
    	int columnIndex = mAdapter.mCursor.getColumnIndex(ContactAccessor.getInstance().People_ID);
    	long newId =   mAdapter.mCursor.getLong(columnIndex);
    	mSelectedUri = ContactAccessor.getInstance().friendUriForId(String.valueOf(newId));		

		mSelectedId = newId;
	}
   
	//
	// Layout Changes
	//


	@Override
	public void onClick(View v) {
        switch (v.getId()) {
		
		}
		
	}


	private void doToggleKeyboard() {
		InputMethodManager imm = (InputMethodManager)this.getSystemService(
	            Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED keeps the keyboard up until it is toggled again.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
		
	}
	
	 //
	 // Display Group
	 //
		private void doChooseGroup() {
			//create alert dialog
			// generate list
	    	mGroupManager.getGroupsList(this,true);
	    	
			AlertDialog aDialog = new AlertDialog.Builder(this)
			.setTitle("Select group to display")
				.setSingleChoiceItems (
					mGroupManager.mGroupTitles, // all group names to be displayed
					mGroupManager.groupIndexFromId(mGroupFilterId),  // selected group
					new DialogInterface.OnClickListener() { // on selection changed
						public void onClick(DialogInterface dialog, int whichButton) {
					   	   // A tap changes only the in-memory filter and title; nothing is saved
					   	   // until OK.
					   	   setGroupFilterFromButtonIndex(whichButton); // new id
					   	
					    }
						
					} )	
				.setPositiveButton ( // do this if user wants to apply their selection
					"OK", // text of button
					new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, 
							int whichButton) {
		
						// set groupId
						setGroupPref(getBaseContext(),mGroupFilterId);
						// change the contents of the list
						doQuery(false,null);
					    }
					} )
				.setNegativeButton ( "Cancel", // text of button
						new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int whichButton) {
							// back to previous setting
							refreshGroupFilter();
							setTitle(mGroupFilterName);
					    }
						})
			    .create();
			aDialog.show();
			
		}
		 
		protected void refreshGroupFilter() {
				
	    	// get group spec as a whole
	    	mGroupFilterId = getGroupPref(this);

	    	// figure out associated fields
	    	setFilterNameFromId();
	    	if (mGroupHeaderTextView!= null) { // oncreate may call refresh group fiter before we set up view
	    		mHandler.post( new Runnable() { public void run() {
	    			mGroupHeaderTextView.setText(mGroupFilterName);
	    			}});
	    	}
		}
		// change filter as row of dialog retults has been selected		
		protected void setGroupFilterFromButtonIndex(int whichButton) {
	    	// The dialog row index is used directly as an index into mGroupIds, parallel to
	    	// mGroupTitles.
	    	mGroupFilterId = mGroupManager.mGroupIds[whichButton];	
	    	setFilterNameFromId();
	    	setTitle(mGroupFilterName);
		}
		 
	   	// figure out associated fields
	    protected void setFilterNameFromId() {
	    	
	    	// Fallback name kept when no group matches, for example when the list is empty.
	    	mGroupFilterName = ContactAccessor.getInstance().Groups_GROUP_MY_CONTACTS;
	    	boolean gotOne = false; 
	    	long myContactsId = -1;
	    	// The first pass checks whether the filter id exists and remembers the id of a group
	    	// named "My Contacts"; a later match overwrites an earlier one.
	    	for (int n=0; n < mGroupManager.mNumberOfGroups; n++) {
	    		
	    		if (mGroupManager.mGroupIds[n] == mGroupFilterId) gotOne=true;
	    		if (mGroupManager.mGroupNames[n].toString().equals("My Contacts")) myContactsId = mGroupManager.mGroupIds[n]; 
	    	}
    		// Example: saved id -3 is absent and "My Contacts" has id 6, so the filter becomes 6;
    		// with no positive My Contacts id the first group is used, and with no groups the id
    		// is left as it is.
    		if (gotOne==false) {
     			if (myContactsId > 0) mGroupFilterId = myContactsId;
    			else // grab first one
    			if (mGroupManager.mNumberOfGroups > 0) mGroupFilterId = mGroupManager.mGroupIds[0];
    		}

			// The second pass takes the name and system id from the matching row; if nothing
			// matches, the system name keeps its previous value.
			for (int n=0; n < mGroupManager.mNumberOfGroups; n++) {
	    		
	    		if (mGroupManager.mGroupIds[n] == mGroupFilterId) {
	    			mGroupFilterName = mGroupManager.mGroupNames[n].toString();
	    			if (mGroupManager.mGroupSystemIds[n] == null) mSystemGroupFilterName = null;
	    			else mSystemGroupFilterName = mGroupManager.mGroupSystemIds[n].toString();	
	    			break;
	    		}
	    	}
	    }
 
	    public static long getGroupPref(Context context) { // we look this up every time
	    	long g;
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    	
	    	// -3 (CONTACTS_WITH_NUMBERS_METAGROUP) when nothing has been saved.
	    	g = prefs.getLong("viewGroup", CONTACTS_WITH_NUMBERS_METAGROUP);
	   
	    	return g;
	    }
	     
	    void setGroupPref(Context context,long g) {
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    	
	    	SharedPreferences.Editor editor = prefs.edit();
	    	editor.putLong("viewGroup",g);
	    	// commit writes synchronously, so the next getGroupPref already sees the new id.
	    	editor.commit();     
	    	
	     }
	 	@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			
			
		}
		// register scroll state
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Idle clears the moving flag and schedules late binding; touch scrolling and flinging
			// set it.
			switch(scrollState) {
			case SCROLL_STATE_IDLE: // list has stopped, lazy binding may run
				setOnTheMove(false);
		            break;
			case SCROLL_STATE_TOUCH_SCROLL:
		    		setOnTheMove(true);
		            break;
			case SCROLL_STATE_FLING:
				setOnTheMove(true);
				break;
			default:
				break;
			}	
		}
		/**
		 * Each stop creates its own Timer thread, which after 500 ms calls startLateBindThread
		 * from that thread and then cancels itself so the thread ends.
		 */
		private void setOnTheMove(boolean b) {
			mOnTheMove = b;
			if (b == false) {
				// start late binding shortly after scrolling stops
				final Timer timer = new Timer();
				// Late binding starts 500 ms after scrolling stops. The timer thread only starts
				// the worker, then ends.
				timer.schedule(new TimerTask() { @Override
				public void run() {
					startLateBindThread();
					timer.cancel();
				}}, 500);
			}
			   
		}

	public void startLateBindThread() {
		// Skips the start if scrolling has resumed or a worker is still running.
		if (mOnTheMove==false && mLateBindThread == null) {
			mLateBindThread = new Thread() { @Override public void run() {
				// The worker only finds visible rows whose late bind is pending and posts a
				// runnable for each; the binding itself runs on the UI thread via mHandler.
				int n = getListView().getChildCount();
				for (int i=0; i < n; i++) {
					View v = getListView().getChildAt(i);
					if (v != null) {
						ContactListAdapter.ViewHolder vh = (ContactListAdapter.ViewHolder)v.getTag();
						if (vh != null && vh.lateBindDone == false) {
							lateBindRunnable r = new lateBindRunnable(v);
							mHandler.post(r);
						}
					}
					if (mOnTheMove) break; // give up your time slice
				}
			// Cleared at the end so the next idle transition can start a new worker.
			mLateBindThread = null;
			}};
			
			mLateBindThread.start();
		}			
	}
	/**
	 * Carries one row view to bindViewLate on the UI thread.
	 */
	class lateBindRunnable implements Runnable {

		View mView;
		
		lateBindRunnable(View v) {
			mView = v;
		}
		
		@Override
		public void run() {
			ListAdapter adapter =  getListView().getAdapter();
			// The ListView may wrap the adapter, for headers or filtering, so it is unwrapped
			// before the cast to ContactListAdapter.
			if (adapter instanceof WrapperListAdapter) {
				adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
			}
			((ContactListAdapter)adapter).bindViewLate(mView, getApplicationContext());
		}
		
	}
	
	
	class ContactListAdapter extends BigThumbListAdapter {

		int mPeopleIdColumnIndex;
		int mNameColumnIndex;
		int mRingtoneColumnIndex;
		int mVoicemailColumnIndex;
		/**
		 * One settings wrapper serves all rows: findFriend positions it on a contact, and
		 * bindViewLate closes it after each row.
		 */
		FastFriendSettingsWrapper mFriendSettings;
		
		ContactListAdapter(Context context, ListView lv,
				int layout, String[] strings, final int[] is) {
			super(context, lv, layout, strings, is);
			mFriendSettings = new FastFriendSettingsWrapper(context);
		}
  
        /**
         * Caches a row's child views and reusable buffers; lateBindDone is false after bindView
         * and true once bindViewLate has filled the row.
         */
        class ViewHolder {
        	boolean lateBindDone;
        	/**
        	 * Reusable char buffers let bindView read name and ringtone URI without creating a
        	 * String per bind.
        	 */
        	CharArrayBuffer nameBuffer = new CharArrayBuffer(32);
        	CharArrayBuffer ringtoneUriBuffer = new CharArrayBuffer(200);

        	long peopleId;
			TextView friendNameText;
			TextView smstoneText;
			TextView ringtoneText;
			ContactPhotoView friendImage;
			ImageView voicemailImage;
			ImageView smsImage;
			ImageView ringtoneImage;
        }

        /* (non-Javadoc)
		 * @see android.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
		 */
		@Override
		public View newView(Context context, final Cursor cursor, ViewGroup parent) {
			// The superclass inflates the row; the holder, the fixed icons and the single-line
			// ellipsized tone texts are set up once per view, not on every bind.
			View v = super.newView(context, cursor, parent);

			ViewHolder vh = new ViewHolder();
	           
            vh.friendNameText = (TextView) v.findViewById(R.id.friend_name);
            vh.ringtoneText = (TextView) v.findViewById(R.id.friend_ring_tone);
            vh.ringtoneImage = (ImageView) v.findViewById(R.id.friend_phone_image);
            vh.ringtoneImage.setImageResource(R.drawable.phone);
            vh.smsImage = (ImageView) v.findViewById(R.id.friend_sms_image);
            vh.smsImage.setImageResource(R.drawable.sms);
            
            vh.smstoneText = (TextView) v.findViewById(R.id.friend_sms_tone);
            vh.friendImage = (ContactPhotoView) v.findViewById(R.id.friend_image);
            vh.voicemailImage  = (ImageView) v.findViewById(R.id.voicemail_image);
            vh.voicemailImage.setImageResource(R.drawable.voicemail);
            
            vh.ringtoneText.setSingleLine();
            vh.ringtoneText.setEllipsize(TextUtils.TruncateAt.END);
            vh.smstoneText.setSingleLine();
            vh.smstoneText.setEllipsize(TextUtils.TruncateAt.END);
            
            
           v.setTag(vh);
           
			return v;
		}

		@Override
		public void bindView(View v, Context context, final Cursor cursor) {

			ViewHolder vh = (ViewHolder) v.getTag();
			 // Reset on every bind because recycled views arrive with the previous contact's
			 // late-bound data.
			 vh.lateBindDone = false;

			// With no id column in the cursor the row is left as it was.
			if (mPeopleIdColumnIndex == -1) {
	             return;
	        }
            vh.peopleId = cursor.getLong(mPeopleIdColumnIndex);
               
			if (mNameColumnIndex != -1) {
	            // add some defence for null crashes

				cursor.copyStringToBuffer(mNameColumnIndex,vh.nameBuffer);
				// A null or empty name copies zero chars and shows "(Unknown)".
				if (vh.nameBuffer.sizeCopied > 0) {
					 
					vh.friendNameText.setText(vh.nameBuffer.data,0,vh.nameBuffer.sizeCopied);
				} else {
					 vh.friendNameText.setText("(Unknown)");
				}
	            	
	        }

			 boolean voicemailByDefault=false;
	    	   // are we defaulting to voicemail?
	        if (mVoicemailColumnIndex !=-1) { 
	        	// A non-zero send-to-voicemail value shows the voicemail icon; INVISIBLE keeps the
	        	// row layout aligned where GONE would shift it.
	        	voicemailByDefault =  (cursor.getInt(mVoicemailColumnIndex)!= 0);
	    	    if (voicemailByDefault) {
	    	    	vh.voicemailImage.setVisibility(View.VISIBLE);
	    	    } else { // invisible so things line up even though gone
	    	    	vh.voicemailImage.setVisibility(View.INVISIBLE);
	    	    }
	        }

	        // put ringtone info, always needs to be filled in because cursor is reused.
	        if (voicemailByDefault) {// set up default voice mail
	        	// Voicemail hides the ringtone; zeroing sizeCopied makes bindViewLate skip the
	        	// ringtone title lookup.
	        	vh.ringtoneImage.setVisibility(View.INVISIBLE);			// blank
	        	vh.ringtoneText.setText("");
	        	vh.ringtoneUriBuffer.sizeCopied = 0;
	        } else {
           		if (mRingtoneColumnIndex != -1) {
           			cursor.copyStringToBuffer(mRingtoneColumnIndex,vh.ringtoneUriBuffer);
           			// The URI chars stay in the buffer; the icon shows now and bindViewLate fills
           			// in the title.
           			if (vh.ringtoneUriBuffer.sizeCopied > 0) {
           				vh.ringtoneImage.setVisibility(View.VISIBLE);
           				vh.ringtoneText.setText(""); // until late bind time
          			} else {
          				// blank means default
          	      		vh.ringtoneImage.setVisibility(View.INVISIBLE);
          	      		vh.ringtoneText.setText("");
          	      		
        			}
           		}
        	}
            // Only records the contact id; the photo is fetched in bindViewLate.
            vh.friendImage.setPersonIdLazy(vh.peopleId);
        	// SMS icon and text are cleared here and set, if at all, during late binding.
        	vh.smsImage.setVisibility(View.INVISIBLE);
        	vh.smstoneText.setText("");
        	
			// When the list is still, the row is completed at once; otherwise the late-bind worker
			// handles it after scrolling stops.
			if (mOnTheMove == false) {
				bindViewLate(v,context);
			}
        }
        public void bindViewLate(View v,Context context) {
        	ViewHolder vh = (ViewHolder)v.getTag();
        	// Runs at most once per bind, because the flag is set at the end.
        	if (vh.lateBindDone == false) {
        	
        		// now fetch the image
        		if (vh.friendImage.isDone() == false) {
        			vh.friendImage.fetchPhoto();
        		}
        		// now check for ringtone settings? Bind if ringtone settings there.
        		if (vh.ringtoneUriBuffer.sizeCopied > 0) {
        			if (hideTonesOnList == false) { // don't have to look up ringtones to figure out whether to show the phone icon or not
        				// Rebuilds the URI string from the buffer; the title gets a trailing space
        				// before it is shown.
        				String ringtoneUriString = String.copyValueOf(vh.ringtoneUriBuffer.data, 0, vh.ringtoneUriBuffer.sizeCopied);
        				Uri ringtoneUri = Uri.parse(ringtoneUriString);
        				vh.ringtoneText.setText(Utils.titleForRingtoneUri(context, ringtoneUri, RingtoneManager.TYPE_RINGTONE,true) + " ");
        			}
        	   	}
        		
        		String idS = String.valueOf(vh.peopleId);
        		// Looks up stored friend settings by the contact id as a string.
        		boolean gotFriend = mFriendSettings.findFriend(idS);
        		
        		// On a miss with untrusted settings, fixAllFriendSettings is tried; if it reports
        		// success, the wrapper is reopened by close and the lookup retried once.
        		if (gotFriend ==false 
        			&& FriendSettingsWrapper.canFriendSettingsBeTrusted(context) == false)  {
        		
        			if (FriendSettingsWrapper.fixAllFriendSettings(context)) { // if it kinda worked
        			mFriendSettings.close();
           			gotFriend = mFriendSettings.findFriend(idS);
        			}
        		}
        		if (gotFriend == false) {// display phone and blank sms
        			vh.smsImage.setVisibility(View.INVISIBLE);
        		   	 vh.smstoneText.setText("");
        		} else { // already know about this id
        			// A null result means no SMS tone is stored for this contact.
        			String userSmsToneString = mFriendSettings.getBareToneUri();
        			
        			if (userSmsToneString == null) { // not set
                	   vh.smsImage.setVisibility(View.INVISIBLE);
                	   vh.smstoneText.setText("");
                	   
        			} else  {
        				if (hideTonesOnList) { // show the sms icon without looking up the tone title
        					vh.smsImage.setVisibility(View.VISIBLE);
                    	    vh.smstoneText.setText("");
        				} else {
        					// A non-null URI that Utils.isDefaultRingtone accepts hides the icon;
        					// any other value, including an empty string turned into null, shows
        					// the icon with the title Utils returns.
        					Uri userSmsChosenTone = userSmsToneString.length() == 0 ? null : Uri.parse(userSmsToneString);
                	
        					if (userSmsChosenTone != null && 
                    		(userSmsChosenTone == null || Utils.isDefaultRingtone(userSmsChosenTone))) {
                    	   	vh.smsImage.setVisibility(View.INVISIBLE); 
               		    	vh.smstoneText.setText("");
           		    	
        				} else {
        					vh.smsImage.setVisibility(View.VISIBLE);
               		    	vh.smstoneText.setText(Utils.titleForRingtoneUri(context, userSmsChosenTone,RingtoneManager.TYPE_NOTIFICATION,true));
        				}
                	}
        				
        			}
        	
        		}
        		// The wrapper is closed after every row, and the row is marked so later late-bind
        		// passes skip it.
        		mFriendSettings.close();
        		vh.lateBindDone = true;
        		
        	}
        	// anything else dependent on fast scrolling goes here
        } 
        

        @Override
		public void setUpColumnIndices() {
        	// Column indices are found once per cursor; a missing column gives -1, which bindView
        	// checks before reading.
        	if (mCursor != null) {
        		// The id column is looked up by CURSOR_COLS[0], which doQuery sets to the group
        		// manager's column.
        		mPeopleIdColumnIndex = mCursor.getColumnIndex(FriendsFastTabList.this.CURSOR_COLS[0]);
        		mNameColumnIndex = mCursor.getColumnIndex(ContactAccessor.getInstance().People_NAME);
        		mVoicemailColumnIndex = mCursor.getColumnIndex(ContactAccessor.getInstance().People_SEND_TO_VOICEMAIL);
        		mRingtoneColumnIndex = mCursor.getColumnIndex(ContactAccessor.getInstance().People_CUSTOM_RINGTONE);
        	}
        }

        @Override
		public int getIndexerColumnIndex() {
        	// The name column is reported for indexing the list, so its order should match the
        	// name-ascending sort.
        	return mNameColumnIndex;
        }
	}	
    
}
