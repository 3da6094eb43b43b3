package com.zenlelor.speedcameras_en.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Tests the purchase database on its own: unbought items, a bought pack whose stored row is
 * altered behind the adapter, and the Facebook trial of 30 days plus one day of tolerance. The
 * adapter is a singleton, so each test clears it and opens a fresh one on the current application.
 */
@RunWith(RobolectricTestRunner.class)
public class DbPurchaseAdapterTest {
	private static final int DAY = 86400;
	private Context context;
	private DbPurchaseAdapter db;

	@Before
	public void openDatabase() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// The singleton is kept in the static field dbadapter. Clearing it by reflection keeps an
		// instance bound to an earlier test's context from being reused.
		java.lang.reflect.Field instance = DbPurchaseAdapter.class.getDeclaredField("dbadapter");
		instance.setAccessible(true);
		instance.set(null, null);
		db = DbPurchaseAdapter.getInstance(context).open();
		db.initialize();
	}

	private long now() {
		// Seconds since the epoch, the unit in which the trial start and the remaining time are
		// given.
		return System.currentTimeMillis() / 1000;
	}

	@Test
	public void anItemNotBoughtIsNotPurchased() {
		assertEquals(DbPurchaseAdapter.PRODOTTO_NON_ACQUISTATO, db.isItemPurchased("speedcameras_en_plus_pack", 100));
	}

	@Test
	public void aBoughtPackIsPurchasedUntilItsRowIsTamperedWith() {
		// The purchase time is passed in milliseconds, hence now() * 1000. A bought pack then
		// returns the validity it was asked with, here 100.
		db.updatePurchaseOrder("order1", "speedcameras_en_plus_pack", BillingConsts.PurchaseState.PURCHASED, now() * 1000, "");
		assertEquals(100, db.isItemPurchased("speedcameras_en_plus_pack", 100));

		SQLiteDatabase raw = SQLiteDatabase.openDatabase(context.getDatabasePath("kpautovelox.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Raising kppt by one in the pkd row for this kpid makes the adapter stop counting the row
		// as a purchase.
		raw.execSQL("UPDATE pkd SET kppt = kppt + 1 WHERE kpid = ?", new Object[] { "speedcameras_en_plus_pack" });
		raw.close();
		assertEquals(DbPurchaseAdapter.PRODOTTO_NON_ACQUISTATO, db.isItemPurchased("speedcameras_en_plus_pack", 100));
	}

	@Test
	public void aTrialPastItsDaysHasExpired() {
		// 32 days ago is past the 30 days and the one day of tolerance, so the trial has expired.
		db.insertFacebookVersion(now() - 32 * DAY);
		assertEquals(DbPurchaseAdapter.ABBONAMENTO_SCADUTO,
				db.isItemPurchased("speedcameras_en_facebook_subscription", DbPurchaseAdapter.NUMERO_SECONDI_VALIDITA_ABBONAMENTO_FACEBOOK));
	}

	@Test
	public void aRunningTrialGivesItsSecondsLeftWithOneDayOfTolerance() {
		db.insertFacebookVersion(now() - 10 * DAY);
		long left = db.isItemPurchased("speedcameras_en_facebook_subscription", DbPurchaseAdapter.NUMERO_SECONDI_VALIDITA_ABBONAMENTO_FACEBOOK);
		// Started 10 days ago, the trial has 30 + 1 - 10 = 21 days left. The 2 s of slack covers
		// the clock moving between now() and the adapter's own reading.
		assertTrue(Math.abs(left - 21 * DAY) <= 2);
	}
}
