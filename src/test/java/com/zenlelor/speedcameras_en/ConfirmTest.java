/*
 * Tests the question asked after a camera is passed. Each answer becomes a request that the fake
 * server records: yes is sent as exists 1, no as 0, and the close button or the countdown as -1. A
 * registered start is needed because without social the question never comes.
 */
package com.zenlelor.speedcameras_en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import org.junit.Test;

public class ConfirmTest extends AppTest {
	/** Drives north past a camera 200 m ahead of from until the question comes up. */
	private void passCamera(int id, double from) {
		// 0.0018 degrees of latitude is about 200 m, taking one degree as about 111 km. The last
		// fix, at from + 0.002, lies some 22 m beyond the camera, and only then does the question
		// replace the alert.
		insertCamera(id, from + 0.0018, LNG, 1, 50, 0);
		device.drive(from, LNG, 50, 0);
		device.drive(from + 0.000125, LNG, 50, 0);
		assertTrue(shown(R.id.segnalazioniLayout));
		device.drive(from + 0.002, LNG, 50, 0);
		assertTrue(shown(R.id.confermaPostazioneLayout));
	}

	private Map<String, String> confirmation(int index) {
		return server.confirmations.get(index);
	}

	@Test
	public void anAnswerReachesTheServerAndAFailedOneGoesAgainWithTheNext() {
		startRegistered();
		server.down = true;
		passCamera(7, LAT);
		device.tap("confermabottonesisu");
		assertFalse(shown(R.id.confermaPostazioneLayout));
		// With the server down, the yes answer is not recorded, although the question closes.
		assertTrue(server.confirmations.isEmpty());

		server.down = false;
		device.loseFix();
		passCamera(8, LAT + 0.01);
		device.tap("confermabottoneno");

		assertEquals(2, server.confirmations.size());
		// The two requests may reach the server in either order, so the one for camera 7, whose
		// id_pdi is F7, is picked out by value.
		Map<String, String> first = confirmation(0).get("id_pdi").equals("F7") ? confirmation(0) : confirmation(1);
		Map<String, String> second = first == confirmation(0) ? confirmation(1) : confirmation(0);
		assertEquals("pdi-confirmPDI", first.get("command"));
		assertEquals("1", first.get("exists"));
		assertEquals("1", first.get("SM"));
		assertEquals("F8", second.get("id_pdi"));
		assertEquals("0", second.get("exists"));
		assertEquals(prefs.getString("UDID", ""), second.get("UDID"));
	}

	@Test
	public void theCloseButtonReportsNoAnswer() {
		startRegistered();
		passCamera(7, LAT);
		device.tap("closeConfermaPostazione");

		assertFalse(shown(R.id.confermaPostazioneLayout));
		assertEquals(1, server.confirmations.size());
		assertEquals("-1", confirmation(0).get("exists"));
	}

	@Test
	public void anUnansweredQuestionClosesAfterItsCountdown() throws Exception {
		startRegistered();
		passCamera(7, LAT);
		// 16.5 s of real time outlasts the question's countdown, and settle then lets the app act
		// on the expiry.
		Thread.sleep(16500);
		device.settle();
		assertEquals(1, server.confirmations.size());
		assertEquals("-1", confirmation(0).get("exists"));

		// A further fix past the camera must not bring the closed question back.
		device.drive(LAT + 0.0022, LNG, 50, 0);
		assertFalse(shown(R.id.confermaPostazioneLayout));
	}

	@Test
	public void withoutSocialNoQuestionIsAsked() {
		device.start();
		device.tap("registrainseguito");
		insertCamera(7, LAT + 0.0018, LNG, 1, 50, 0);
		device.drive(LAT, LNG, 50, 0);
		device.drive(LAT + 0.000125, LNG, 50, 0);
		device.drive(LAT + 0.002, LNG, 50, 0);
		assertFalse(shown(R.id.confermaPostazioneLayout));
	}
}
