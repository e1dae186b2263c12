/*
 * Builds the contact group list shown in the picker and turns a chosen group into a contacts query
 * filter. getGroupsList fills parallel arrays indexed by list position, puts metagroups with
 * negative IDs ahead of the rows read from the groups table, and then derives display titles.
 * setFilterId must run after getGroupsList, because it looks the ID up in those arrays. It sets
 * the base URI, the ID column and an optional extra WHERE clause, which the three getters then
 * return. All column names and URIs come from the ContactAccessor singleton.
 */
package com.zallalix.ringo;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

public class GroupManager {
	final static String TAG = "com.zallalix.ringo.GroupManager";	
	static final boolean logThisFile = false;
	final static boolean logGroups = false;

	boolean mShowAllContacts;
	
	/**
	 * Negative IDs mark metagroups that are not rows of the groups table; setFilterId recognises
	 * them by value and gives each its own URI and WHERE clause.
	 */
	static final long ALL_CONTACTS_METAGROUP  =  - 1;
	static final long CONTACTS_WITH_NUMBERS_METAGROUP  =  - 3;
	static final long STARRED_CONTACTS_METAGROUP  =  - 4;
	static final long STREQUENT_CONTACTS_METAGROUP  =  - 5;
	
	CharSequence[] mGroupNames;		//these are the actual group names
	CharSequence[] mGroupTitles;		//these are what is displayed on the screen	
	/**
	 * The arrays from mGroupNames to mGroupIds are parallel: entry k of each describes list
	 * position k, and only the first mNumberOfGroups entries are filled.
	 */
	CharSequence[] mGroupSystemIds;
	CharSequence[] mGroupAccountNames;
	CharSequence[] mGroupAccountTypes;
	
	long[] mGroupIds;
	int mNumberOfGroups;

	Uri mBaseUri;
	String mFilterCol0;
	/**
	 * Set to null by setFilterId when no extra condition applies, so callers of getFilterWhere
	 * must check for null.
	 */
	StringBuilder mExtraWhereForGroup = new StringBuilder();
	String mGroupFilterName;
	String mSystemGroupFilterName;
	long mGroupFilterId;
	
	//builds array of group info suitable for use in list box
    // also generates array of group ids for use in filters
    void getGroupsList(Context context, boolean showAllContacts) {
    	mShowAllContacts = showAllContacts;
    	
        // query user groups
    	Cursor rawGroupsCursor = null;
    	
    	//figure out if cursor will return account-related fields
    	String actName = ContactAccessor.getInstance().Groups_ACCOUNT_NAME;
    	// A null account column name means the accessor has no account fields, so the query leaves
    	// out the account columns and the account arrays stay null.
    	boolean gotAccounts = (actName != null);
        
        // Reset first so that a repeated call rebuilds the list from position 0 and a failed query
        // leaves an empty list.
        mNumberOfGroups = 0;
        
        try {
            if (gotAccounts) {
              String[] tempGroupsCols = {ContactAccessor.getInstance().Groups_ID, 
            		  ContactAccessor.getInstance().Groups_NAME, 
            		  ContactAccessor.getInstance().Groups_SYSTEM_ID,
            		  ContactAccessor.getInstance().Groups_ACCOUNT_NAME,
            		  ContactAccessor.getInstance().Groups_ACCOUNT_TYPE};
              	rawGroupsCursor = context.getContentResolver().query(ContactAccessor.getInstance().Groups_CONTENT_URI, 
                        tempGroupsCols, null, null, null);
            } else {
            	String[] tempGroupsCols = {ContactAccessor.getInstance().Groups_ID, 
            			ContactAccessor.getInstance().Groups_NAME, 
            			ContactAccessor.getInstance().Groups_SYSTEM_ID};
                rawGroupsCursor = context.getContentResolver().query(ContactAccessor.getInstance().Groups_CONTENT_URI, 
                			tempGroupsCols, null, null, null);
            }
            
            // The array size counts the same conditions as the fills below. For example, with
            // showAllContacts and show2_0Metagroups both true and three group rows, the size is 6:
            // All Contacts at 0, phone numbers at 1, starred at 2 and the rows at 3 to 5.
            int numGroups = 0;

            if (mShowAllContacts)
            	numGroups++;
            
            if (mShowAllContacts && ContactAccessor.getInstance().show2_0Metagroups) {
            	numGroups++;
            }
            
            if (ContactAccessor.getInstance().show2_0Metagroups)
            	numGroups++;	//starred contacts
            
            
            if (rawGroupsCursor != null)
            	numGroups += rawGroupsCursor.getCount();
                	
            mGroupNames = new CharSequence[numGroups];
            mGroupTitles = new CharSequence[numGroups];
            mGroupSystemIds = new CharSequence[numGroups];
            mGroupIds = new long[numGroups];
            mGroupAccountNames = new CharSequence[numGroups];
            mGroupAccountTypes = new CharSequence[numGroups];
            
            // Metagroup entries leave their system ID and account fields null, so setGroupTitles
            // shows them without an account suffix.
            if (mShowAllContacts && ContactAccessor.getInstance().show2_0Metagroups) {
                mGroupNames[mNumberOfGroups] = "All Contacts";	
                mGroupTitles[mNumberOfGroups] = "All Contacts";
                mGroupIds[mNumberOfGroups++] = ALL_CONTACTS_METAGROUP; //magic group id for all contacts
            }
            
            if (mShowAllContacts) {
                mGroupNames[mNumberOfGroups] = "Contacts with phone numbers";	
                mGroupTitles[mNumberOfGroups] = "Contacts with phone numbers";
                mGroupIds[mNumberOfGroups++] = CONTACTS_WITH_NUMBERS_METAGROUP; //magic group id for contacts with numbers
            }

            
            if (ContactAccessor.getInstance().show2_0Metagroups) {
            	//starred contacts
                mGroupNames[mNumberOfGroups] = "Starred contacts";	
                mGroupTitles[mNumberOfGroups] = "Starred contacts";
                mGroupIds[mNumberOfGroups++] = STARRED_CONTACTS_METAGROUP; //magic group id for starred contacts
            }

            // An empty or null cursor leaves only the metagroups in the list.
            if (rawGroupsCursor != null && rawGroupsCursor.moveToFirst()) {
                int column = rawGroupsCursor.getColumnIndex(ContactAccessor.getInstance().Groups_NAME);
                int systemColumn = rawGroupsCursor.getColumnIndex(ContactAccessor.getInstance().Groups_SYSTEM_ID);
                int idColumn = rawGroupsCursor.getColumnIndex(ContactAccessor.getInstance().Groups_ID);
                int accountNameColumn=-1, accountTypeColumn=-1;
                
                if (gotAccounts) {
                	accountNameColumn = rawGroupsCursor.getColumnIndex(ContactAccessor.getInstance().Groups_ACCOUNT_NAME);
                	accountTypeColumn = rawGroupsCursor.getColumnIndex(ContactAccessor.getInstance().Groups_ACCOUNT_TYPE);
                }
                
                do {
                    String groupName = rawGroupsCursor.getString(column);
                    String systemId = rawGroupsCursor.getString(systemColumn);
                    long groupId = rawGroupsCursor.getLong(idColumn);
                    String groupAccountName=null;
                    String groupAccountType=null;
                    
                    if (gotAccounts) {
                    	groupAccountName = rawGroupsCursor.getString(accountNameColumn);
                    	groupAccountType = rawGroupsCursor.getString(accountTypeColumn);
                    }
                    
                    if (groupName == null)
                    	groupName = "";
                    
                    // Strips the 14-character prefix "System Group: ", so "System Group: Friends"
                    // is stored as "Friends"; a name of exactly 14 characters is kept whole.
                    if (groupName.length() > 14) {
                    	if (groupName.substring(0, 14).compareTo("System Group: ") == 0) {
                    		mGroupNames[mNumberOfGroups] = groupName.substring(14, groupName.length());
                    	} else {
                    		mGroupNames[mNumberOfGroups] = groupName;
                    	}
                    } else {
                    	mGroupNames[mNumberOfGroups] = groupName;
                    }
                    
                    if (gotAccounts) {
                        mGroupAccountNames[mNumberOfGroups] = groupAccountName;
                        mGroupAccountTypes[mNumberOfGroups] = groupAccountType;
                    }
                    
                    mGroupSystemIds[mNumberOfGroups] = systemId;
                    mGroupIds[mNumberOfGroups] = groupId;
                    
                    // The count rises only after a row is filled, so mNumberOfGroups stays correct
                    // if an exception stops the loop early.
                    mNumberOfGroups ++;
                    
                } while (rawGroupsCursor.moveToNext());
            }
        } catch (SQLiteException ex) {
            //no groups
        } finally {
            // The cursor is closed on every path, including the SQLiteException case.
            if (rawGroupsCursor != null) {
                rawGroupsCursor.close();
            }
        }
        
        // Called after the try so that titles are set even when the query failed, for whatever
        // entries were filled.
        setGroupTitles();
    }
    
    /**
     * A title adds the account name in brackets only when groups from more than one account are
     * listed, such as "Friends (a)" beside "Friends (b)"; otherwise the title equals the name.
     */
    private void setGroupTitles() {
    	if (gotMultipleAccounts()) {
    		for (int k=0; k<mNumberOfGroups; k++) {
    			if (mGroupAccountNames[k] != null) {
    				mGroupTitles[k] = mGroupNames[k] + " (" +mGroupAccountNames[k]+")";
    			} else {
    				mGroupTitles[k] = mGroupNames[k];
    			}
    		}
    	} else {
    		//only one or no accounts 
    		for (int k=0; k<mNumberOfGroups; k++) {
    			mGroupTitles[k] = mGroupNames[k];
    		}
    	}   		
    }
    
    /**
     * Accounts are compared by name and type joined with a dash, and entries with a null name or
     * type, such as metagroups, are skipped. The method returns true at the first pair that
     * differs from the first one seen, so one account repeated many times gives false.
     */
    public boolean gotMultipleAccounts() {
    	CharSequence accountId=null;
    	
		for (int k=0; k<mNumberOfGroups; k++) {
			if (mGroupAccountNames[k] != null  && mGroupAccountTypes[k] != null) {
				CharSequence thisId = mGroupAccountNames[k] + "-" + mGroupAccountTypes[k];
				
				if (accountId == null) {
					accountId = thisId;
				} else if (!accountId.equals(thisId)) {
     	    		return true;
				}
			}
    	}
		
		return false;
    }

 	/**
 	 * Linear search over the filled entries; an ID not in the list falls back to index 0, the
 	 * first entry.
 	 */
 	int groupIndexFromId(long groupId) {
 		for (int k=0; k<mNumberOfGroups; k++) {
 			if (mGroupIds[k] == groupId)
 				return k;
 		}
     		
        return 0;
    }
    
    /**
     * Needs getGroupsList first, because the name and system ID are read from its arrays by index.
     * The filter column starts as People_ID and changes to People_ID_FOR_GROUPS only for real
     * groups.
     */
    public void setFilterId(long newGroupId) {
    	mGroupFilterId = newGroupId;
    	mFilterCol0 = ContactAccessor.getInstance().People_ID;
		mExtraWhereForGroup = new StringBuilder();

    	int groupIndex = groupIndexFromId(mGroupFilterId);
    	mGroupFilterName = mGroupNames[groupIndex].toString();
    	if (mGroupSystemIds[groupIndex] == null) {
    		mSystemGroupFilterName = null;
    	} else {
    		mSystemGroupFilterName = mGroupSystemIds[groupIndex].toString();
    	}
    	
    	if (mGroupFilterId == CONTACTS_WITH_NUMBERS_METAGROUP) {		//magic group id for contacts with numbers
    		//no official group for people with phone numbers -- use my contacts
    		if (ContactAccessor.getInstance().People_PRIMARY_PHONE_ID != null) {
    			// If both accessor fields are set, the later assignment wins and the contacts URI
    			// is used.
    			mBaseUri = ContactAccessor.getInstance().uriForSystemGroup(0, ContactAccessor.getInstance().Groups_GROUP_MY_CONTACTS);
    		}
    		if (ContactAccessor.getInstance().Contacts_HAS_PHONENUMBER != null) { 
    			mBaseUri = ContactAccessor.getInstance().Contacts_ContentURI;
    		}
    	} else if (mGroupFilterId == STARRED_CONTACTS_METAGROUP) {	//magic group id for starred contacts
    		mBaseUri = ContactAccessor.getInstance().Contacts_ContentURI;
      	} else if (mGroupFilterId == STREQUENT_CONTACTS_METAGROUP) {	//magic group id for strequent
    		mBaseUri = ContactAccessor.getInstance().Contacts_CONTENT_STREQUENT_URI;
    	} else if (mGroupFilterId == ALL_CONTACTS_METAGROUP) {	//magic group id for all contacts
    		//there is no standard group to represent this 
    		mBaseUri = ContactAccessor.getInstance().Contacts_ContentURI;
    	} else {
    		// A non-empty system ID marks a system group, whose URI is built from that ID;
    		// otherwise the group is a user group addressed by its name.
    		if (mSystemGroupFilterName != null && mSystemGroupFilterName.length() > 0) {
    			//system contact group
    			mBaseUri = ContactAccessor.getInstance().uriForSystemGroup(mGroupFilterId, mSystemGroupFilterName);
				String eg = ContactAccessor.getInstance().extraWhereForGroup(mGroupFilterId);
				if (eg != null)
					mExtraWhereForGroup.append(eg);
				mFilterCol0 = ContactAccessor.getInstance().People_ID_FOR_GROUPS;
    		} else {
    			//user contact group
    			mBaseUri = ContactAccessor.getInstance().uriForUserGroup(mGroupFilterId, mGroupFilterName);
				String eg = ContactAccessor.getInstance().extraWhereForGroup(mGroupFilterId);
				if (eg != null)
					mExtraWhereForGroup.append(eg);
				mFilterCol0 = ContactAccessor.getInstance().People_ID_FOR_GROUPS;
    		}
    	}
    	
    	// These conditions are added after the URI is chosen, so they are joined with AND onto any
    	// group clause. For example, with only Contacts_HAS_PHONENUMBER set, the clause is that
    	// column followed by "== 1".
    	if (mGroupFilterId == CONTACTS_WITH_NUMBERS_METAGROUP) {	
    		//magic group id for contacts with numbers
    		if (ContactAccessor.getInstance().People_PRIMARY_PHONE_ID != null) {
    			if (mExtraWhereForGroup.length() > 0)
    				mExtraWhereForGroup.append(" AND ");
    			mExtraWhereForGroup.append(ContactAccessor.getInstance().People_PRIMARY_PHONE_ID+"!= '' ");
    		}
    		if (ContactAccessor.getInstance().Contacts_HAS_PHONENUMBER != null) {
    			if (mExtraWhereForGroup.length() > 0)
    				mExtraWhereForGroup.append(" AND ");
    			mExtraWhereForGroup.append(ContactAccessor.getInstance().Contacts_HAS_PHONENUMBER+"== 1");
    		}
    	} else if (mGroupFilterId == STARRED_CONTACTS_METAGROUP) {	
    		//magic group id for starred contacts
			if (mExtraWhereForGroup.length() > 0)
				mExtraWhereForGroup.append(" AND ");
			mExtraWhereForGroup.append(ContactAccessor.getInstance().PeopleColumns_STARRED+"!= 0 ");
    	} 
    	
    	// An empty builder becomes null, so getFilterWhere returns null rather than an empty
    	// clause when no condition applies.
    	if (mExtraWhereForGroup.length() == 0) {
    		mExtraWhereForGroup = null;
    	}
    }
    
    public String getFilterCol0() {
    	return mFilterCol0;
    }
    
    public Uri getFilterBaseUri() {
    	return mBaseUri;
    }
    
    /**
     * May return null; see the end of setFilterId.
     */
    public StringBuilder getFilterWhere() {
    	return mExtraWhereForGroup;
    }
}
