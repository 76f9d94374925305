/*
 * Robolectric tests of the start screen. With the test device attached, the link opens and both
 * buttons start their screens. With the attached list emptied, the link stays down and only the
 * cable toast appears.
 */
package com.veltanor.jdc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ftdi.j2xx.D2xxManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenActivityTest extends Screens {

	@Test
	public void opensTheDeviceAndLeadsToBothScreens() {
		MainScreenActivity main = start();
		assertTrue(main.uUARTService.uart_connected);
		// assertSame holds because openByIndex hands back the very object the test attached.
		assertSame(device, main.uUARTService.ftDev);

		click(R.id.ul300_cart_button);
		started(UL300CartActivity.class);
		click(R.id.ul300_charger_button);
		started(UL300ChargerActivity.class);
	}

	@Test
	public void withNoDeviceItSaysSoAndOpensNothing() {
		// Undoes plugInDevice before start, so createDeviceInfoList counts 0 and connectFTDI
		// leaves the link down.
		D2xxManager.attached.clear();
		MainScreenActivity main = start();
		assertFalse(main.uUARTService.uart_connected);

		click(R.id.ul300_cart_button);
		assertTrue(ShadowToast.getTextOfLatestToast().toString().endsWith("Plugged into the Cart"));
		click(R.id.ul300_charger_button);
		assertTrue(ShadowToast.getTextOfLatestToast().toString().endsWith("Plugged into the Charger"));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void screensOpenedWithNoLinkCanBeLeft() {
		D2xxManager.attached.clear();
		start();
		// Screens built directly, with no link up, must pause and be torn down without throwing.
		Robolectric.buildActivity(UL300CartActivity.class).setup().pause();
		Robolectric.buildActivity(UL300ChargerActivity.class).setup().pause();
		Robolectric.buildActivity(BootloaderActivity.class).setup().pause().stop().destroy();
	}
}
