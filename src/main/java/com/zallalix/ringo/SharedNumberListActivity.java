/*
 * Lists the contacts who share a phone number with one target person, grouped under each shared
 * number, and opens the contact editor for a tapped row. onCreate reads the target's id from the
 * intent data and asks ContactAccessor for the numbers the target uses, along with every person on
 * each number. addRowsFromSharers flattens that into mRows. The same mRows list backs the adapter
 * and is indexed by onListItemClick, so a list position maps straight to a row.
 */
package com.zallalix.ringo;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SharedNumberListActivity extends ListActivity {
    /**
     * Each entry is one number and the users found on it. It may be null, and addRowsFromSharers
     * then adds no rows.
     */
    ArrayList<ContactAccessorSdk5.NumberUsage> mSharers;
    ArrayList<ShareRow> mRows;
    Uri mTargetUri;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shared_number_list_activity);
        Intent i = getIntent();
        mTargetUri = i.getData();
        // The data URI's last path segment must be a decimal person id; anything else makes
        // Long.valueOf throw and the screen fails to open.
        long targetId = Long.valueOf(mTargetUri.getLastPathSegment());
        mSharers = ContactAccessor.getInstance().personsSharingNumberWithPerson(this, targetId);
        mRows = new ArrayList<ShareRow>();
        addRowsFromSharers(targetId);
        ListAdapter adapter = new SharedNumberListAdapter(this, mRows);
        setListAdapter(adapter);
    }

    /**
     * One list line: a person on a number. mFirst marks the line that starts a number's group, and
     * only that line shows the number and a divider.
     */
    private class ShareRow {
        String mNumber;
        String mName;
        long mPersonId;
        boolean mFirst;
        ShareRow(String number, String name, long id, boolean first) {
            mNumber = number;
            mName = name;
            mPersonId = id;
            mFirst = first;
        }
        
        /**
         * Rows match when they hold the same person and numbers that PhoneNumberUtils.compare
         * treats as equal, so one number written in two formats still counts as a duplicate.
         */
        public boolean matches(ShareRow that) {
            if (mPersonId == that.mPersonId && PhoneNumberUtils.compare(mNumber, that.mNumber))
                return true;
            return false;
        }
    };
    
    private void addRowsFromSharers(long targetId) {
        if (mSharers == null)
            return;
        for (ContactAccessorSdk5.NumberUsage nu : mSharers) {
            // A number is listed only if someone other than the target uses it; a number held by
            // the target alone yields no rows.
            boolean gotStranger = false;
            for (ContactAccessorSdk5.NumberUser user : nu.mUsers) {
                if (user.mPersonId != targetId) {
                    gotStranger = true;
                }
            }
            if (gotStranger) {
                // first turns false only after a row is really added, so when the opening user is
                // a duplicate, the next new user heads the group. Example: number N with the
                // target (id 5) and A (id 9) gives (N, target, first) and then (N, A, not first).
                // A later number that compares equal to N with the same two people adds nothing.
                boolean first = true;
                for (ContactAccessorSdk5.NumberUser user : nu.mUsers) {
                    ShareRow newRow = new ShareRow(nu.mNumber, user.mName, user.mPersonId, first);
                    boolean gotIt = false;
                    // The check runs against every row added so far, including the groups of
                    // earlier numbers.
                    for (ShareRow sr : mRows) {
                        if (newRow.matches(sr))
                            gotIt = true;
                    }
                    if (!gotIt) {
                        mRows.add(newRow);
                        first = false;
                    }
                }
            }
        }
    }
    
    public class SharedNumberListAdapter extends ArrayAdapter<ShareRow>
    {
        public SharedNumberListAdapter(Context context, ArrayList<ShareRow> objects) {
            super(context, R.layout.shared_number_list_item, R.id.friend_name, objects);
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base adapter fills friend_name with the row's toString; that text is replaced by
            // the name below.
            View view = super.getView(position, convertView, parent);
            ShareRow row = getItem(position);
            ImageView divider = (ImageView) view.findViewById(R.id.divider);
            TextView text= (TextView) view.findViewById(R.id.shared_number);
            text.setText(row.mNumber + " :");
            // Views are recycled, so both visibility states are set each time; otherwise a reused
            // header view would keep its number on a plain row.
            if (row.mFirst) {
                divider.setVisibility(View.VISIBLE);
                text.setVisibility(View.VISIBLE);
            } else {
                divider.setVisibility(View.GONE);
                text.setVisibility(View.GONE);
            }
            ContactPhotoView friendImage = (ContactPhotoView) view.findViewById(R.id.friend_image);
            friendImage.setPersonIdImmediately(row.mPersonId);
            TextView shareName = (TextView) view.findViewById(R.id.friend_name);
            shareName.setText(row.mName);
            return view;
        }
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        editRingoContact(position);
    }

    private void editRingoContact(int position) {
        // position indexes mRows, which is also the adapter's list, so the tapped row and its
        // person id line up.
        long pid = mRows.get(position).mPersonId;

        String id = String.valueOf(pid);
        Uri sharerUri = ContactAccessor.getInstance().friendUriForId(id);
        // FriendEditor is targeted explicitly and gets the person's friend URI from
        // ContactAccessor as the data to edit.
        Intent i = new Intent(Intent.ACTION_EDIT);
        i.setClass(this, FriendEditor.class);
        i.setData(sharerUri);
        startActivity(i);
    }
    
    private void editAndroidContact(int position) {
        long pid = mRows.get(position).mPersonId;

        String id = String.valueOf(pid);
        Uri sharerUri = ContactAccessor.getInstance().friendUriForId(id);
        Intent intent = new Intent(Intent.ACTION_VIEW, sharerUri);
        startActivity(intent);
    }
    
}
