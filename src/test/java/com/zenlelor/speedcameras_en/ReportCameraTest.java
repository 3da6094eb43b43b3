package com.zenlelor.speedcameras_en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import server.SpeedcamServer;

/**
 * Reports a camera from the car and follows it to the fake server and back as a social alert. It
 * also checks that a report panel left with the back key does not close another screen when its
 * countdown ends.
 */
public class ReportCameraTest extends AppTest {
	@Test
	public void aReportedCameraReachesTheServerAndComesBackAsASocialAlert() throws Exception {
		startRegistered();
		for (int i = 0; i < 3; i++) {
			// Three fixes 0.000125 degrees, about 14 m, apart. The report is taken at the last of
			// them.
			device.drive(LAT + i * 0.000125, LNG, 50, 0);
		}
		double lastLat = LAT + 2 * 0.000125;

		device.tap("buttonnuovasegnalazione");
		device.tap("segnalaautoveloxfisso");
		device.tap("segnalazionebottonesensoproprio");
		for (int i = 0; i < 3; i++) {
			device.tap("segnalazionevelocitapiu");
		}
		device.tap("segnalazioneinvia");

		assertEquals(1, server.cameras.size());
		SpeedcamServer.Camera camera = server.cameras.get(0);
		assertEquals(lastLat, camera.lat, 1e-9);
		assertEquals(LNG, camera.lng, 1e-9);
		assertEquals(1, camera.type);
		// Three presses of the plus button on the report panel give the stored limit of 30.
		assertEquals(30, camera.limit);
		assertEquals(90, camera.direction);
		Map<String, String> near = new HashMap<String, String>();
		near.put("command", "pdi-get_dynamicPDI");
		// The server's dynamic-camera query for a point 0.01 degrees, about 1.1 km, north must
		// include the new camera.
		near.put("lat", String.valueOf(lastLat + 0.01));
		near.put("lng", String.valueOf(LNG));
		assertTrue(server.answer(near).startsWith("1\nD1\n"));

		// the GPS comes back 150 m before the camera: the social cameras are fetched again
		device.loseFix();
		// 0.00135 degrees is about 150 m. The 800 ms of real time and settle give the app room to
		// fetch the social cameras again before the next fix, about 133 m before the camera.
		device.drive(lastLat - 0.00135, LNG, 50, 0);
		Thread.sleep(800);
		device.settle();
		device.drive(lastLat - 0.0012, LNG, 50, 0);

		assertTrue(shown(R.id.segnalazioniLayout));
		assertTrue(shown(R.id.segnalazioneSocial));
		assertEquals("30", text(R.id.segnalazioneLimiteText));
	}

	@Test
	public void aPanelLeftByTheBackKeyClosesNoOtherScreenWhenItsCountdownEnds() throws Exception {
		Main main = startRegistered();
		device.tap("buttonnuovasegnalazione");
		main.onBackPressed();
		device.settle();
		device.tap("buttonImpostazioni");
		// 16 s of real time passes the report panel's countdown. The settings screen, opened after
		// the panel was left, must still be showing.
		Thread.sleep(16000);
		device.settle();
		assertTrue(shown(R.id.checkSuono));
	}
}
