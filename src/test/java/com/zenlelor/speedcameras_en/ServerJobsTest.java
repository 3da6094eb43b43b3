package com.zenlelor.speedcameras_en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import host.Device;
import java.io.File;
import java.util.Map;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Checks the jobs that talk to the fake server at start. The newest version it reports decides the
 * notice on the purchases screen. A purchase database that fails to open is sent to the server as
 * an error report, followed by a dialog that ends the app.
 */
public class ServerJobsTest extends AppTest {
	@Test
	public void aNewerVersionOnTheServerShowsTheNoticeOnThePurchasesScreen() {
		// 99 is above the app's version, so it is stored under ultima_versione_app and the notice
		// replaces the subscriptions.
		server.latestVersion = 99;
		device.start();
		device.tap("registrainseguito");
		device.tap("buttonImpostazioni");
		device.tap("buttonPaginaAcquisti");

		assertEquals(99, prefs.getInt("ultima_versione_app", 0));
		assertTrue(shown(R.id.textBillingNoUltimaVersion));
		assertFalse(shown(R.id.layout_subscriptions));
	}

	@Test
	public void theLatestVersionShowsNoNotice() {
		server.latestVersion = 20;
		device.start();
		device.tap("registrainseguito");
		device.tap("buttonImpostazioni");
		device.tap("buttonPaginaAcquisti");

		assertFalse(shown(R.id.textBillingNoUltimaVersion));
		assertTrue(shown(R.id.layout_subscriptions));
	}

	@Test
	public void aDatabaseThatFailsToOpenIsReportedAndEndsTheApp() {
		File databases = new File(Device.DATABASES);
		// Deleting the databases folder and its files makes the purchase database fail to open at
		// start.
		for (File file : databases.listFiles()) {
			file.delete();
		}
		databases.delete();
		Main main = device.start();

		assertEquals(1, server.errors.size());
		Map<String, String> error = server.errors.get(0);
		assertEquals("generic sqlcipher error", error.get("error"));
		assertTrue(error.get("stackTrace").contains("Exception"));
		// The report carries the error text, a stack trace and the application version 2.0.
		assertEquals("2.0", error.get("applicationVersion"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.dialog_exit_for_error_message), shadowOf(dialog).getMessage().toString());
		// Confirming the error dialog must finish the activity.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.settle();
		assertTrue(main.isFinishing());
	}
}
