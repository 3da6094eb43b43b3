package com.zenlelor.speedcameras_en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Checks that a first start shows the registration and that registering later leads to the speed
 * panel, which shows "---" while no fix has come.
 */
public class StartTest extends AppTest {
	@Test
	public void firstStartShowsRegistrationThenTheSpeedPanel() {
		device.start();
		assertTrue(shown(R.id.registraora));
		assertFalse(shown(R.id.valueVistantanea));

		device.tap("registrainseguito");
		assertFalse(shown(R.id.registraora));
		assertEquals("---", text(R.id.valueVistantanea));
		assertTrue(shown(R.id.ricercaSegnale));
	}
}
