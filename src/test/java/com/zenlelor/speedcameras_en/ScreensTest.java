package com.zenlelor.speedcameras_en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.appbrain.AppBrain;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Covers the screens around the speed panel: the settings boxes and their stored keys, and the
 * boxes that need a purchase or a registration. It also covers the info popups and the settings
 * buttons, the rate prompt and splash ad that depend on how often the app was opened, the
 * one-nation warning by locale, the exit menu and the offline dialog. Most tests start through
 * startAgain, which skips the first-start registration.
 */
public class ScreensTest extends AppTest {
	private Main main;

	/** A later start: registration already offered, the app opened `opened` times before. */
	private void startAgain(int opened) {
		// primaaperturav3 false marks registration as already offered. numero_aperture_da_v6
		// counts earlier starts, so 2 means this is the third start.
		prefs.edit().putBoolean("primaaperturav3", false).putInt("numero_aperture_da_v6", opened).commit();
		main = device.start();
	}

	private void openSettings() {
		// With 3 earlier starts no rate prompt comes, as noRatePromptOnTheFourthStart shows.
		startAgain(3);
		device.tap("buttonImpostazioni");
	}

	private String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed dialog counts as no dialog, so null means no dialog is on screen.
		return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
	}

	private void confirmExit() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.settle();
	}

	@Test
	public void eachSettingsBoxIsStoredUnderItsKeysAndReadBack() {
		openSettings();
		device.tap("checkAutoveloxFissi");
		device.tap("checkTutor");
		device.tap("checkCeleritasVergilius");
		device.tap("checkSuono");

		// The four boxes write eight keys: the fixed-camera box writes two, tutor three,
		// celeritas-vergilius two and sound one. The default of true makes a key that was never
		// written fail.
		for (String key : new String[] { "autovelox_fissi", "autovelox_fissi_in_tunnel_spagna", "tutor_inizio", "tutor_fine",
				"tutor_zona", "celeritas", "vergilius", "suono" }) {
			assertFalse(key, prefs.getBoolean(key, true));
		}
		device.tap("buttonHome");
		device.tap("buttonImpostazioni");
		assertFalse(((CheckBox) device.shown(R.id.checkTutor)).isChecked());
		// A box that was not tapped keeps its default checked state when read back.
		assertTrue(((CheckBox) device.shown(R.id.checkSemaforiControllati)).isChecked());
	}

	@Test
	public void aPaidBoxOrTheBackgroundBoxWithoutThePurchaseSpringsBack() {
		openSettings();
		// The voice needs the plus pack and the background box needs premium. Each springs back,
		// shows its own dialog and leaves the key false.
		device.tap("checkVoce");
		assertFalse(((CheckBox) device.shown(R.id.checkVoce)).isChecked());
		assertEquals(main.getString(R.string.dialog_not_purchased_item_plus_message), dialogMessage());

		device.tap("checkBackground");
		assertFalse(((CheckBox) device.shown(R.id.checkBackground)).isChecked());
		assertEquals(main.getString(R.string.dialog_not_purchased_item_premium_message), dialogMessage());
		assertFalse(prefs.getBoolean("background", false));
	}

	@Test
	public void theSocialBoxWithoutARegistrationOpensTheRegistration() {
		openSettings();
		// Without a registration the social box opens the registration screen instead of turning
		// social on.
		device.tap("checkSocial");
		assertTrue(shown(R.id.registraora));
		assertFalse(prefs.getBoolean("socialv3", false));
	}

	@Test
	public void anInfoButtonOpensThePopupWithItsTitleAndText() {
		openSettings();
		device.tap("buttonInfoSorpassometri");
		PopupWindow popup = shadowOf(device.app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertEquals(main.getString(R.string.impostazioni_sorpassometri), ((TextView) popup.getContentView().findViewById(R.id.infoTextTitle)).getText());
		assertEquals(main.getString(R.string.impostazioni_sorpassometri_info), ((TextView) popup.getContentView().findViewById(R.id.infoText)).getText());
		popup.getContentView().findViewById(R.id.buttonCloseInfo).performClick();
		assertFalse(popup.isShowing());
	}

	@Test
	public void theSettingsButtonsOpenFacebookTheRatePromptThePurchasesAndOtherApps() {
		openSettings();
		device.tap("buttonFacebook");
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString().contains("facebook.com"));

		device.tap("buttonVotaCommenta");
		assertTrue(shown(R.id.buttonvotacommentaora));
		device.tap("buttonIndietroFromVotaCommenta");
		device.tap("buttonPaginaAcquisti");
		assertTrue(shown(R.id.button_purchase_restore));
		device.tap("buttonImpostazioniFromBil");

		// The interstitial counter is read before the tap so that exactly one new request can be
		// counted.
		int asked = AppBrain.getAds().interstitialsRequested;
		device.tap("buttonAltreApp");
		assertEquals(asked + 1, AppBrain.getAds().interstitialsRequested);
	}

	@Test
	public void theRatePromptComesOnTheThirdStartAndRateNowOpensTheStore() {
		startAgain(2);
		assertTrue(shown(R.id.buttonvotacommentaora));
		device.tap("buttonvotacommentaora");

		assertTrue(prefs.getBoolean("commentoinseritoononinteressato", false));
		// Rate now stores the flag, opens the store page for this package and hides the prompt.
		assertEquals("market://details?id=com.zenlelor.speedcameras_en", shadowOf(main).getNextStartedActivity().getDataString());
		assertFalse(shown(R.id.buttonvotacommentaora));
	}

	@Test
	public void laterAsksAgainAndNotInterestedStopsAsking() {
		// 12 earlier starts also bring the prompt. Later writes the key as false, which the
		// default of true in the check tells apart from a missing key.
		startAgain(12);
		device.tap("buttonvotacommentainseguito");
		assertFalse(prefs.getBoolean("commentoinseritoononinteressato", true));
		assertTrue(shown(R.id.valueVistantanea));

		// goTo(5, 0) brings the rate screen back so that not interested can be tapped.
		main.goTo(5, 0);
		device.settle();
		device.tap("buttonnonmiinteressa");
		assertTrue(prefs.getBoolean("commentoinseritoononinteressato", false));
	}

	@Test
	public void noRatePromptOnTheFourthStart() {
		startAgain(3);
		assertFalse(shown(R.id.buttonvotacommentaora));
		assertTrue(shown(R.id.valueVistantanea));
	}

	@Test
	public void theSplashAdShowsFromTheSecondStartAndItsButtonsClose() {
		startAgain(1);
		assertTrue(shown(R.id.splashadinterstitialok));
		int asked = AppBrain.getAds().interstitialsRequested;
		device.tap("splashadinterstitialok");
		assertFalse(shown(R.id.splashadinterstitialok));
		assertEquals(asked + 1, AppBrain.getAds().interstitialsRequested);
	}

	@Test
	public void backClosesTheSplashAdWithoutAskingToExit() {
		startAgain(1);
		// The first back press only closes the splash ad. The second press asks to exit.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		device.settle();
		assertFalse(shown(R.id.splashadinterstitialok));
		assertNull(dialogMessage());

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(main.getString(R.string.dialog_exit), dialogMessage());
	}

	@Test
	public void noSplashAdOnTheFirstStart() {
		startAgain(0);
		assertFalse(shown(R.id.splashadinterstitialok));
	}

	@Test
	@Config(qualifiers = "fr-rFR")
	public void outsideGreatBritainTheOneNationWarningShows() {
		startAgain(0);
		assertEquals(main.getString(R.string.only_one_nation_dialog_message), dialogMessage());
	}

	@Test
	public void inGreatBritainNoOneNationWarning() {
		startAgain(0);
		assertNull(dialogMessage());
	}

	@Test
	public void exitAsksThenStopsTheServiceAndAsksForTheInterstitial() {
		startAgain(1);
		int asked = AppBrain.getAds().interstitialsRequested;
		clickMenu(0);
		assertEquals(main.getString(R.string.dialog_exit), dialogMessage());
		confirmExit();

		assertTrue(main.isFinishing());
		assertEquals(asked + 1, AppBrain.getAds().interstitialsRequested);
		// The activity is driven through pause, stop and destroy, after which the test's service
		// handle must be null.
		device.main.pause().stop().destroy();
		device.settle();
		assertNull(device.core);
	}

	@Test
	public void theMenuOpensTheSettingsAndRefusesTheBackgroundWithoutThePurchase() {
		startAgain(3);
		clickMenu(1);
		assertTrue(shown(R.id.checkSuono));

		// Menu item 2, the background mode, is refused with the premium dialog.
		clickMenu(2);
		assertEquals(main.getString(R.string.dialog_not_purchased_item_premium_message), dialogMessage());
	}

	@Test
	public void offlineAnActionThatNeedsTheNetworkShowsTheDialogAndSendsNothing() {
		main = device.start();
		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app count as offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		((EditText) device.shown(R.id.editMail)).setText("driver@example.com");
		device.tap("registraora");

		assertEquals(main.getString(R.string.dialog_cannot_connect_message), dialogMessage());
		assertTrue(server.users.isEmpty());
	}
}
