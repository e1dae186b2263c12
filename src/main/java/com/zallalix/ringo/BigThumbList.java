/*
 * Shows a contacts list whose cursor arrives from an AsyncQueryHandler. A subclass starts its
 * query in doQuery through getQueryHandler, whose startQuery swaps the list out for the progress
 * container; onQueryComplete hands the cursor to the BigThumbListAdapter and swaps the two back.
 * The list adapter must be a BigThumbListAdapter.
 */
package com.zallalix.ringo;

import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

/**
 * A list of contacts filled by a query that runs off the main thread. While the query runs, the
 * progress container shows instead of the list.
 */
public abstract class BigThumbList extends ListActivity {
	private View mProgressContainer;
	private View mListContainer;
	private QueryHandler mQueryHandler;

	/**
	 * Runs the list's query. A sync query returns its cursor (the type-to-filter path); otherwise
	 * it is started on getQueryHandler(), which hands the cursor to the list, and null is
	 * returned.
	 */
	public abstract Cursor doQuery(boolean syncQuery, String filter);

	/**
	 * Both ids are looked up in the content view, so call this after setContentView; until it
	 * runs, showProgress does nothing.
	 */
	void setContainers(int progressId, int listId) {
		mProgressContainer = findViewById(progressId);
		mListContainer = findViewById(listId);
	}

	/**
	 * Created on first use and then reused, so every query of the activity goes through one
	 * handler.
	 */
	AsyncQueryHandler getQueryHandler() {
		if (mQueryHandler == null) {
			mQueryHandler = new QueryHandler();
		}
		return mQueryHandler;
	}

	private void showProgress(boolean progress) {
		if (mProgressContainer != null) {
			mProgressContainer.setVisibility(progress ? View.VISIBLE : View.GONE);
			mListContainer.setVisibility(progress ? View.GONE : View.VISIBLE);
		}
	}

	private class QueryHandler extends AsyncQueryHandler {
		QueryHandler() {
			super(getContentResolver());
		}

		@Override
		public void startQuery(int token, Object cookie, Uri uri, String[] projection, String selection,
				String[] selectionArgs, String orderBy) {
			showProgress(true);
			super.startQuery(token, cookie, uri, projection, selection, selectionArgs, orderBy);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// Clearing the loading flag lets an empty result show as empty; changeCursor swaps in
			// the new cursor, which runs the adapter's swapCursor, and closes the old one.
			BigThumbListAdapter adapter = (BigThumbListAdapter) getListAdapter();
			adapter.setLoading(false);
			adapter.changeCursor(cursor);
			setProgressBarIndeterminateVisibility(false);
			showProgress(false);
		}
	}
}
