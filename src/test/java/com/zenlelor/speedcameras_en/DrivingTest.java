package com.zenlelor.speedcameras_en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.widget.ImageView;

import java.util.Arrays;
import org.junit.Test;

/**
 * Drives the car through GPS fixes and checks the speed panel, the alert for the nearest camera
 * ahead and the sounds. It also checks which cameras are left out: those behind the car, those
 * facing the other way, those of a type switched off, and those of a type that needs a purchase.
 * Speeds go in as km/h and come back in mph.
 */
public class DrivingTest extends AppTest {
	/** 50 mph in km/h. */
	static final double MPH50 = 80.4672;
	/** 400 m at 50 mph, 0.000225 degrees a second. */
	static final double STEP = 0.000225;

	private void startDriving() {
		device.start();
		device.tap("registrainseguito");
	}

	/** Two fixes north at the given speed, the camera ahead of the second. */
	private void approach(double kmh) {
		device.drive(LAT, LNG, kmh, 0);
		device.drive(LAT + 0.0001, LNG, kmh, 0);
	}

	@Test
	public void withoutGpsThePanelOpensTheLocationSettings() {
		shadowOf(device.location()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		startDriving();
		assertTrue(shown(R.id.noGps));

		device.tap("noGPSButton");
		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(device.main.get()).getNextStartedActivity().getAction());
	}

	@Test
	public void fixesShowSpeedsInMphAndResetClearsAverageAndMaximum() {
		startDriving();
		device.drive(LAT, LNG, MPH50, 0);
		// Fixes at 50 mph and then 30 mph, which is 60 percent, give a current speed of 30, an
		// average of (50 + 30) / 2 = 40.0 and a maximum of 50.
		device.drive(LAT + STEP, LNG, MPH50 * 0.6, 0);

		assertEquals("30", text(R.id.valueVistantanea));
		assertEquals("40.0", text(R.id.valueVmedia));
		assertEquals("50", text(R.id.valueVmax));
		device.tap("buttonReset");
		assertEquals("0", text(R.id.valueVmedia));
		assertEquals("0", text(R.id.valueVmax));
		assertEquals("30", text(R.id.valueVistantanea));
	}

	@Test
	public void aCameraAheadShowsItsAlertAndPlaysTheWarningTone() throws Exception {
		startDriving();
		insertCamera(1, LAT + 0.0016, LNG, 1, 50, 0);
		// 0.8 of 50 mph is 40 mph, under the 50 limit, so only the alert tone is expected.
		approach(MPH50 * 0.8);

		assertTrue(shown(R.id.segnalazioniLayout));
		assertEquals(R.drawable.segnalazioneautoveloxfisso,
				shadowOf(((ImageView) device.shown(R.id.segnalazioniImmagineSinistra)).getDrawable()).getCreatedFromResId());
		assertEquals("50", text(R.id.segnalazioneLimiteText));
		assertEquals("180", text(R.id.segnalazioneDistanzaSegnalazione));
		assertFalse(shown(R.id.segnalazioneSocial));
		awaitSounds();
		// no voice without a purchase: the tone alone
		assertEquals(Arrays.asList(R.raw.avvisopostazione), sounds());
	}

	@Test
	public void overTheLimitTheWarningTonePlays() throws Exception {
		startDriving();
		insertCamera(1, LAT + 0.0016, LNG, 1, 30, 0);
		// At 50 mph against a 30 limit, the over-the-limit beep6 is expected.
		approach(MPH50);
		// the tone comes with the service's one-second timer, which runs on real time
		waitUntil(() -> sounds().contains(R.raw.beep6));
		assertTrue(sounds().contains(R.raw.beep6));
	}

	@Test
	public void noAlertForACameraBehindASwitchedOffTypeOrAnUnpaidType() {
		// Turning this key off hides type 5, the type drawn with segnalazionesemaforo in
		// theNearestOfSeveralCamerasIsShown.
		prefs.edit().putBoolean("semafori_controllati", false).commit();
		startDriving();
		// Camera 1 lies behind the car, camera 2 is of the switched-off type 5, and camera 3 is of
		// type 6, which only alerts after the premium purchase in PurchasesTest.
		insertCamera(1, LAT - 0.0005, LNG, 1, 50, 0);
		insertCamera(2, LAT + 0.0010, LNG, 5, 50, 0);
		insertCamera(3, LAT + 0.0012, LNG, 6, 50, 0);
		approach(MPH50 * 0.8);

		assertTrue(shown(R.id.ricezioneSegnale));
		assertFalse(shown(R.id.segnalazioniLayout));
		assertTrue(sounds().isEmpty());
	}

	@Test
	public void theSearchRadiusGrowsWithTheSpeed() {
		startDriving();
		// At 24 km/h a camera 0.0018 degrees, about 200 m, ahead of the second fix is not yet
		// found. The fix at 50 km/h from LAT + 0.0002 leaves it 0.0017 degrees, about 189 m, away
		// and it is found.
		insertCamera(1, LAT + 0.0001 + 0.0018, LNG, 1, 50, 0);
		approach(24);
		assertFalse(shown(R.id.segnalazioniLayout));

		device.drive(LAT + 0.0002, LNG, 50, 0);
		assertTrue(shown(R.id.segnalazioniLayout));
	}

	@Test
	public void aCameraFacingTheOtherWayGivesNoAlertOneFacingOursDoes() {
		startDriving();
		// Camera 1 is nearer but has direction 270. Direction 90 is what ReportCameraTest stores
		// for a camera reported in the driver's own direction on a northbound drive, so only
		// camera 2's limit of 40 shows.
		insertCamera(1, LAT + 0.0012, LNG, 1, 50, 270);
		insertCamera(2, LAT + 0.0016, LNG, 1, 40, 90);
		approach(MPH50 * 0.8);

		assertEquals("40", text(R.id.segnalazioneLimiteText));
	}

	@Test
	public void theNearestOfSeveralCamerasIsShown() {
		startDriving();
		insertCamera(1, LAT + 0.0020, LNG, 1, 60, 0);
		insertCamera(2, LAT + 0.0012, LNG, 5, 40, 0);
		approach(MPH50 * 0.8);

		assertEquals("40", text(R.id.segnalazioneLimiteText));
		assertEquals(R.drawable.segnalazionesemaforo,
				shadowOf(((ImageView) device.shown(R.id.segnalazioniImmagineSinistra)).getDrawable()).getCreatedFromResId());
	}
}
