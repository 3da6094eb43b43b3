package com.zenlelor.speedcameras_en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.zenlelor.speedcameras_en.billing.DbPurchaseAdapter;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Exercises the purchases screen against the billing stub, where every buy ends unpaid and a
 * restore finds nothing. Only reportPurchase makes a pack paid; its notification is then fetched
 * and confirmed by the app once device.settle runs the posted broadcasts. A paid pack unlocks
 * settings boxes, camera types and the voice, and the background mode and the Facebook trial are
 * checked from the same screen.
 */
public class PurchasesTest extends AppTest {
	private Main main;

	private void openPurchases() {
		main = device.start();
		device.tap("registrainseguito");
		device.tap("buttonImpostazioni");
		device.tap("buttonPaginaAcquisti");
	}

	/**
	 * Returns PRODOTTO_NON_ACQUISTATO for an item not bought, and a positive value once it is
	 * bought, with the yearly validity passed as the subscription length.
	 */
	private long purchased(String item) {
		return DbPurchaseAdapter.getInstance(device.app).isItemPurchased(item, DbPurchaseAdapter.NUMERO_SECONDI_VALIDITA_ABBONAMENTO_ANNUO);
	}

	private CheckBox setting(int id) {
		return (CheckBox) main.impostazioni.getView().findViewById(id);
	}

	@Test
	public void theScreenShowsThePacksAndARestoreUpdatesThePurchases() {
		openPurchases();
		assertTrue(shown(R.id.layout_subscriptions));
		assertFalse(shown(R.id.textBillingGooglePlayNonAggiornato));
		assertTrue(prefs.getBoolean("purinitialized", false));

		// The toast record is cleared so that the latest toast can only come from the restore.
		ShadowToast.reset();
		device.tap("button_purchase_restore");
		assertEquals(main.getString(R.string.billing_toast_situazione_acquisti_aggiornata), ShadowToast.getTextOfLatestToast());
		assertEquals(DbPurchaseAdapter.PRODOTTO_NON_ACQUISTATO, purchased("speedcameras_en_premium_pack"));
	}

	@Test
	public void aBuyEndsUnpaidAndUnlocksNothing() {
		openPurchases();
		// The stub answers the buy with user canceled right after handing over the BUY page, so
		// the pack stays unpaid and its button stays shown.
		device.tap("button_purchase_plus");

		assertEquals("com.android.vending.billing.BUY", shadowOf(main).getNextStartedActivity().getAction());
		assertEquals(DbPurchaseAdapter.PRODOTTO_NON_ACQUISTATO, purchased("speedcameras_en_plus_pack"));
		assertTrue(shown(R.id.button_purchase_plus));
		device.tap("buttonImpostazioniFromBil");
		// Without the plus pack, the mobile-camera box springs back unchecked.
		device.tap("checkAutoveloxMobili");
		assertFalse(setting(R.id.checkAutoveloxMobili).isChecked());
	}

	@Test
	public void aReportedPremiumPurchaseUnlocksEverything() throws Exception {
		openPurchases();
		device.play.reportPurchase("speedcameras_en_premium_pack");
		// Settle runs the broadcast chain: the notification, the app's request for the purchase
		// information, the state change and the app's confirmation. That is why no unconfirmed
		// notification is left afterwards.
		device.settle();

		assertTrue(purchased("speedcameras_en_premium_pack") > 0);
		assertEquals(0, device.play.unconfirmedCount());
		assertFalse(shown(R.id.button_purchase_premium));
		assertTrue(setting(R.id.checkAutoveloxMobili).isChecked());
		assertTrue(setting(R.id.checkVoce).isChecked());
		View banner = ((RelativeLayout) main.principale.getView().findViewById(R.id.boxAd)).getChildAt(0);
		// The first child of boxAd is the banner, hidden once premium is bought.
		assertEquals(View.INVISIBLE, banner.getVisibility());

		// the paid camera types and the voice now reach the driver
		device.tap("buttonImpostazioniFromBil");
		device.tap("buttonHome");
		insertCamera(1, LAT + 0.0016, LNG, 6, 50, 0);
		// 64 km/h is about 40 mph, under the camera's 50 limit, so the sounds are the tone and the
		// voice for type 6 with its limit.
		device.drive(LAT, LNG, 64, 0);
		device.drive(LAT + 0.0001, LNG, 64, 0);
		assertTrue(shown(R.id.segnalazioniLayout));
		awaitSounds();
		assertEquals(Arrays.asList(R.raw.avvisopostazione, R.raw.attenzione, R.raw.autoveloxmobile, R.raw.limitevelocita50), sounds());
		// each player of the sequence, the empty first one too, is released
		for (ShadowMediaPlayer player : players) {
			assertEquals(ShadowMediaPlayer.State.END, player.getState());
		}
	}

	@Test
	public void theBackgroundModeRunsInTheForegroundWithItsAlarm() throws Exception {
		openPurchases();
		device.play.reportPurchase("speedcameras_en_premium_pack");
		device.settle();
		device.drive(LAT, LNG, 50, 0);

		// Menu item 2 toggles the background mode, which the premium purchase allows.
		clickMenu(2);
		Notification notification = shadowOf(device.core.get()).getLastForegroundNotification();
		assertNotNull(notification);
		assertEquals(main.getString(R.string.notification_background_content_tutto_ok),
				shadowOf(notification).getContentText().toString());
		AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		long inAlarm = shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
		// The alarm is due about two minutes after it was set. The bound of 115000 ms leaves 5 s
		// for the time the test itself takes.
		assertTrue(inAlarm > 115000 && inAlarm <= 120000);

		clickMenu(2);
		assertTrue(shadowOf(device.core.get()).isForegroundStopped());
		assertFalse(prefs.getBoolean("background", true));

		// Menu item 0 asks to exit, and confirming must cancel every alarm and finish the
		// activity.
		clickMenu(0);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.settle();
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		assertTrue(main.isFinishing());
	}

	@Test
	public void theFacebookTrialGivesThirtyDaysAndOneOfTolerance() {
		openPurchases();
		device.tap("button_purchase_facebook");

		assertEquals(1, server.facebookUsers.size());
		// 31 is the trial's 30 days plus the one day of tolerance named in the test.
		assertEquals("31 " + main.getString(R.string.billing_giorni_prova_facebook_rimasti), text(R.id.text_giorni_facebook));
		assertFalse(shown(R.id.button_purchase_facebook));
		assertTrue(setting(R.id.checkVoce).isChecked());
	}

	@Test
	public void anExpiredTrialShowsItsDialogOnce() {
		// The purchase database is prepared before the app starts, with a Facebook trial begun 40
		// days ago, past its 30 days and one of tolerance.
		DbPurchaseAdapter db = DbPurchaseAdapter.getInstance(device.app).open();
		db.initialize();
		prefs.edit().putBoolean("purdatapresent", true).commit();
		db.insertFacebookVersion(System.currentTimeMillis() / 1000 - 40 * 86400);
		main = device.start();

		assertEquals(main.getString(R.string.dialog_subscriptions_facebook_expire_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(prefs.getBoolean("facebook_expired", false));
		ShadowDialog.reset();
		// The facebook_expired flag set on the first showing keeps a later refresh from showing
		// the dialog again.
		main.richiediAggiornamentoSituazioneAcquisti(true, null);
		assertNull(ShadowDialog.getLatestDialog());
	}
}
