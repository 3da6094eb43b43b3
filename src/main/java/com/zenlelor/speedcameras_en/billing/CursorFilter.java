/*
 * Adapts a cursor-backed client to android.widget.Filter. performFiltering runs the client's query
 * on the filter's worker thread, and publishResults then swaps in the new cursor on the UI thread.
 */
package com.zenlelor.speedcameras_en.billing;

import android.database.Cursor;
import android.widget.Filter;

/**
 * Filters a cursor through its client: the query runs on the filter's thread and the new cursor
 * replaces the client's one.
 */
class CursorFilter extends Filter {

	interface CursorFilterClient {
		CharSequence convertToString(Cursor cursor);
		Cursor runQueryOnBackgroundThread(CharSequence constraint);
		Cursor getCursor();
		void changeCursor(Cursor cursor);
	}

	CursorFilterClient mClient;

	CursorFilter(CursorFilterClient client) {
		mClient = client;
	}

	@Override
	public CharSequence convertResultToString(Object resultValue) {
		// The result value is a cursor placed on a row, and the client turns that row into text.
		return mClient.convertToString((Cursor) resultValue);
	}

	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		Cursor cursor = mClient.runQueryOnBackgroundThread(constraint);
		FilterResults results = new FilterResults();
		// A null cursor counts as 0 results.
		results.count = cursor != null ? cursor.getCount() : 0;
		results.values = cursor;
		return results;
	}

	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
		Cursor oldCursor = mClient.getCursor();
		// A null result keeps the old cursor, and the same cursor is never set twice.
		if (results.values != null && results.values != oldCursor) {
			mClient.changeCursor((Cursor) results.values);
		}
	}
}
