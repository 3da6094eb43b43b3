package com.zenlelor.speedcameras_en.billing;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Tests how the adapter lists rows from an inserted cursor next to a single item as the cursor
 * grows, is deactivated and is requeried. Each row is read back as a text view built by the
 * anonymous subclass. The first argument of insertCursor and insertItem sets their order, so the
 * cursor at 1 comes before the item at 2.
 */
@RunWith(RobolectricTestRunner.class)
public class MyAbstractAdapterTest {
	/** Each row is a text view holding the item or the cursor row's name. */
	private final MyAbstractAdapter adapter = new MyAbstractAdapter(RuntimeEnvironment.getApplication(), 1, true) {
		public View newItemView(Context context, ViewGroup parent, int viewToCreate) {
			return new TextView(context);
		}

		public void bindItemView(View view, Context context, Object obj, int viewToCreate) {
			((TextView) view).setText(obj.toString());
		}

		public void bindItemCursorView(View view, Context context, Cursor cursor, int viewToCreate) {
			((TextView) view).setText(cursor.getString(1));
		}
	};
	/**
	 * An in-memory database per test instance, so names can create table t only once in each test.
	 */
	private final SQLiteDatabase db = SQLiteDatabase.create(null);

	private Cursor names(String... names) {
		db.execSQL("CREATE TABLE t (_id INTEGER PRIMARY KEY, name TEXT)");
		for (String name : names) {
			db.execSQL("INSERT INTO t (name) VALUES (?)", new Object[] { name });
		}
		return db.rawQuery("SELECT _id, name FROM t", null);
	}

	private String row(int position) {
		// A null convertView makes the adapter build a fresh view for every read.
		return ((TextView) adapter.getView(position, null, null)).getText().toString();
	}

	@Test
	public void aCursorThatGrowsOnRequeryShowsEachRow() {
		Cursor cursor = names("a");
		adapter.insertCursor(1, cursor, false, 0, true);
		db.execSQL("INSERT INTO t (name) VALUES ('b')");
		// After the new row and requery the adapter must count both rows without the cursor being
		// inserted again.
		cursor.requery();

		assertEquals(2, adapter.getCount());
		assertEquals("b", row(1));
	}

	@Test
	public void aDeactivatedCursorLeavesTheOtherRowsInPlaceUntilItIsRequeried() {
		Cursor cursor = names("a", "b");
		adapter.insertCursor(1, cursor, false, 0, true);
		adapter.insertItem(2, "item", 0, true);
		// While the cursor is deactivated only the item is counted and it moves up to row 0.
		// Requery brings back the two cursor rows ahead of it, for a count of 3.
		cursor.deactivate();

		assertEquals(1, adapter.getCount());
		assertEquals("item", row(0));
		cursor.requery();
		assertEquals(3, adapter.getCount());
		assertEquals("a", row(0));
	}
}
