package com.zenlelor.speedcameras_en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;

/**
 * Checks registration by mail. A mail the fake server accepts stores the returned UDID and turns
 * social on. An empty or refused mail shows the invalid label, and a reply still reaches the
 * preferences after the activity was recreated.
 */
public class RegistrationTest extends AppTest {
	private void register(String mail) {
		device.start();
		((EditText) device.shown(R.id.editMail)).setText(mail);
		device.tap("registraora");
	}

	@Test
	public void aMailTheServerTakesStoresItsUdidAndTurnsSocialOn() {
		register("driver@example.com");

		String udid = prefs.getString("UDID", "");
		assertTrue(server.users.containsKey(udid));
		assertEquals("driver@example.com", server.users.get(udid));
		// socialv3 is the key the social box follows, checked below in the settings fragment.
		assertTrue(prefs.getBoolean("socialv3", false));
		assertFalse(shown(R.id.registraora));
		assertTrue(shown(R.id.buttonnuovasegnalazione));
		assertTrue(((CheckBox) device.main.get().impostazioni.getView().findViewById(R.id.checkSocial)).isChecked());
	}

	@Test
	public void aReplyAfterTheScreenWasRecreatedStillStoresTheUdid() {
		device.start();
		((EditText) device.shown(R.id.editMail)).setText("driver@example.com");
		// The button is clicked directly and the activity recreated before settle, so the server's
		// reply is handled only after the recreation.
		device.shown(R.id.registraora).performClick();
		device.main.recreate();
		device.settle();

		assertTrue(server.users.containsKey(prefs.getString("UDID", "")));
		assertTrue(prefs.getBoolean("socialv3", false));
	}

	@Test
	public void anEmptyMailShowsTheInvalidLabelAndSendsNothing() {
		register("");

		assertTrue(shown(R.id.textMailNonValida));
		assertTrue(server.users.isEmpty());
		// No UDID is stored when the mail is not accepted.
		assertEquals("", prefs.getString("UDID", ""));
	}

	@Test
	public void aMailTheServerRefusesShowsTheInvalidLabel() {
		register("not-a-mail");

		assertTrue(shown(R.id.textMailNonValida));
		// A refused mail shows the invalid-mail label, not the server-error label.
		assertFalse(shown(R.id.textErroreServerRegistrazione));
		assertEquals("", prefs.getString("UDID", ""));
	}
}
