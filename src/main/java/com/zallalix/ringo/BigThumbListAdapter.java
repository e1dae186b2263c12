/*
 * Binds a contacts cursor to a fast-scrolling list. The adapter starts with no cursor, and every
 * new cursor comes in through swapCursor, which rereads the column indices and rebuilds the
 * alphabet indexer that the section methods read. Typed filter text runs back through the owning
 * list's doQuery.
 */
package com.zallalix.ringo;

import android.content.Context;
import android.database.Cursor;
import android.widget.AlphabetIndexer;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;

/**
 * The adapter of a BigThumbList. Typed text filters the list through the list's own query, and
 * the fast-scroll index runs on the column getIndexerColumnIndex names.
 */
public abstract class BigThumbListAdapter extends SimpleCursorAdapter implements SectionIndexer {
	/**
	 * The cursor the list shows, kept here where the list activity can read it.
	 */
	Cursor mCursor;
	private boolean mLoading = true;
	private int mSortMode = -1;
	private AlphabetIndexer mIndexer;

	BigThumbListAdapter(final Context context, ListView lv, int layout, String[] from, int[] to) {
		// There is no cursor yet and the flags are 0, so the adapter never requeries on its own;
		// the first cursor comes from the list's query.
		super(context, layout, null, from, to, 0);
		lv.setFastScrollEnabled(true);
		setFilterQueryProvider(new FilterQueryProvider() {
			public Cursor runQuery(CharSequence constraint) {
				// The context must be the BigThumbList; empty or null text becomes a null filter,
				// that is, the whole list.
				return ((BigThumbList) context).doQuery(true, (constraint == null || constraint.length() == 0) ? null : constraint.toString());
			}
		});
	}

	/**
	 * Reads the column indices of a new cursor.
	 */
	public abstract void setUpColumnIndices();

	public abstract int getIndexerColumnIndex();

	void setLoading(boolean loading) {
		mLoading = loading;
	}

	/**
	 * A list still loading is not reported empty.
	 */
	@Override
	public boolean isEmpty() {
		return !mLoading && super.isEmpty();
	}

	int getSortMode() {
		return mSortMode;
	}

	void setSortMode(int sortMode) {
		mSortMode = sortMode;
	}

	@Override
	public Cursor swapCursor(Cursor cursor) {
		mCursor = cursor;
		// Runs before the indexer is built, because the indexer is built from
		// getIndexerColumnIndex on the new cursor.
		setUpColumnIndices();
		// No cursor or a negative column leaves no indexer, and the section methods then give no
		// sections and position 0. Each character of the alphabet string is one section, the
		// leading space included, so A is section 1.
		mIndexer = (cursor == null || getIndexerColumnIndex() < 0) ? null
				: new AlphabetIndexer(cursor, getIndexerColumnIndex(), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		return super.swapCursor(cursor);
	}

	public Object[] getSections() {
		return (mIndexer == null) ? new Object[0] : mIndexer.getSections();
	}

	public int getPositionForSection(int section) {
		return (mIndexer == null) ? 0 : mIndexer.getPositionForSection(section);
	}

	public int getSectionForPosition(int position) {
		return (mIndexer == null) ? 0 : mIndexer.getSectionForPosition(position);
	}
}
