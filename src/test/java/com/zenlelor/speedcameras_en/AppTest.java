/*
 * A base class for Robolectric tests, which gives each test a new server and device and the app's
 * preferences. It records every MediaPlayer created, to tell which sounds played. Its helpers wait
 * in real time, read views, tap menu items and insert cameras. Subclasses start the app through
 * startRegistered or device.start.
 */
package com.zenlelor.speedcameras_en;

import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import com.zenlelor.speedcameras_en.util.SequenzaSuoni;

import host.Device;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import server.SpeedcamServer;

/** Starts the server replacement and the device, as the start does, for each test. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rGB")
public abstract class AppTest {
	/** A point in London; 0.0009 degrees of latitude are about 100 m. */
	static final double LAT = 51.5, LNG = -0.12;

	protected SpeedcamServer server;
	protected Device device;
	protected SharedPreferences prefs;

	@Before
	public void startDevice() throws Exception {
		server = SpeedcamServer.start(0);
		device = new Device();
		// Mode 0 is MODE_PRIVATE, the file the app itself reads.
		prefs = device.app.getSharedPreferences("AutoveloxPref", 0);
	}

	/** The raw sounds played, in order: MediaPlayer is made empty, then for each sound. */
	protected final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<ShadowMediaPlayer>());

	@Before
	public void listenToSounds() {
		// Each player is recorded as it is created, before it plays, from whichever thread creates
		// it.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	protected List<Integer> sounds() {
		List<Integer> sounds = new ArrayList<Integer>();
		// A synchronized list must be locked by hand while it is iterated, since sequences add
		// players on their own threads.
		synchronized (players) {
			for (ShadowMediaPlayer player : players) {
				// Players with no raw resource are skipped, so one list holds only the sounds.
				if (player.getSourceResId() != 0) sounds.add(player.getSourceResId());
			}
		}
		return sounds;
	}

	/** The app's timers and sound sequences run on real time: lets both clocks run until it is done, for at most 4 s. */
	protected void waitUntil(BooleanSupplier done) throws InterruptedException {
		// 40 rounds of 100 ms give at most 4 s; it returns without failing when time runs out, so
		// callers assert afterwards.
		for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			device.wait(1);
		}
	}

	/** A sequence plays on its own thread: waits for one to start, then for all to end. */
	protected void awaitSounds() throws InterruptedException {
		waitUntil(() -> !sounds().isEmpty());
		waitUntil(AppTest::noSequencePlays);
	}

	private static boolean noSequencePlays() {
		// Looks for any live thread that is a SequenzaSuoni.
		return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof SequenzaSuoni);
	}

	@After
	public void endTheApp() throws InterruptedException {
		// Waits for sequence threads before the next test, so they don't add players to its list.
		device.wait(3);
		device.finish();
		waitUntil(AppTest::noSequencePlays);
	}

	/** A registration the server knows, with social cameras on, then the start. */
	protected Main startRegistered() {
		Map<String, String> form = new HashMap<String, String>();
		form.put("command", "user-registration");
		form.put("mail", "driver@example.com");
		// The UDID is the server's answer without its first two characters.
		String udid = server.answer(form).substring(2);
		prefs.edit().putString("UDID", udid).putString("email", "driver@example.com").putBoolean("socialv3", true).commit();
		return device.start();
	}

	protected boolean shown(int id) {
		return device.shown(id) != null;
	}

	protected String text(int id) {
		View view = device.shown(id);
		assertTrue("not on screen: " + id, view != null);
		return ((TextView) view).getText().toString();
	}

	/** Taps an item of the options menu as Android builds it from Main. */
	protected void clickMenu(int item) {
		Main main = device.main.get();
		RoboMenu menu = new RoboMenu(main);
		// Create, then prepare, as Android does before the menu is shown.
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		((RoboMenuItem) menu.getItem(item)).click();
		device.settle();
	}

	/** Puts a camera into the database that CoreService copied from assets. */
	protected void insertCamera(int id, double lat, double lng, int tipo, int limite, int verso) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Device.DATABASES + "db2sen_sqlite", null, SQLiteDatabase.OPEN_READWRITE);
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("DESCRIZIONE", "camera " + id);
		values.put("LATITUDE", lat);
		values.put("LONGITUDE", lng);
		values.put("LIMITE", limite);
		values.put("TIPO", tipo);
		values.put("VERSO", verso);
		// insertOrThrow throws on a duplicate _id, so each test must use distinct ids.
		db.insertOrThrow("POSTAZIONI", null, values);
		db.close();
	}
}
