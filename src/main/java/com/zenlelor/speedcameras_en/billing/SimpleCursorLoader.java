/*
 * Follows the AsyncTaskLoader lifecycle for one cursor. onStartLoading delivers the cached cursor
 * and loads again when there is none or the content changed. deliverResult caches each new cursor
 * and closes the one it replaces, and onReset cancels the load and closes the cache.
 */
package com.zenlelor.speedcameras_en.billing;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * A cursor loader that needs no ContentProvider: subclasses run their query in
 * loadInBackground.
 */
public abstract class SimpleCursorLoader extends AsyncTaskLoader<Cursor> {
	private Cursor mCursor;

	public SimpleCursorLoader(Context context) {
		super(context);
	}

	@Override
	public abstract Cursor loadInBackground();

	@Override
	public void deliverResult(Cursor cursor) {
		Cursor oldCursor = mCursor;
		mCursor = cursor;
		// A stopped loader keeps the cursor but doesn't deliver it; the next onStartLoading does.
		if (isStarted()) {
			super.deliverResult(cursor);
		}
		// The old cursor is closed after delivery, so the client has already switched; a cursor
		// delivered again is never closed.
		if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
			oldCursor.close();
		}
	}

	@Override
	protected void onStartLoading() {
		if (mCursor != null) {
			deliverResult(mCursor);
		}
		// takeContentChanged also clears the change flag set while the loader was stopped.
		if (takeContentChanged() || mCursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onReset() {
		cancelLoad();
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
		mCursor = null;
	}
}
