/*
 * Robolectric tests of the charger screen: each request goes out after ENTER_HTML_MODE, replies
 * load into webwindow, and the no-reply hints wait 20 seconds, twice as long as on the cart
 * screen.
 */
package com.veltanor.jdc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UL300ChargerActivityTest extends Screens {

	UL300ChargerActivity charger() {
		start();
		return open(R.id.ul300_charger_button, UL300ChargerActivity.class);
	}

	@Test
	public void eachRequestGoesOutInHtmlModeAndTheReplyIsShown() {
		UL300ChargerActivity charger = charger();
		click(R.id.charger_info_button);
		click(R.id.battery1_button);
		click(R.id.battery2_button);
		assertArrayEquals(bytes(UARTService.ENTER_HTML_MODE, UARTService.CHARGER_INFO,
				UARTService.ENTER_HTML_MODE, UARTService.CHARGER_BATT1_INFO,
				UARTService.ENTER_HTML_MODE, UARTService.CHARGER_BATT2_INFO), sent());

		device.deviceSends("<h1>Charger 3</h1>".getBytes());
		waitFor(() -> shadowOf(charger.webwindow).getLastLoadData().data.startsWith("<h1>Charger 3</h1>"));

		// A reply longer than one read: the second read shows only its own text.
		device.deviceSends(("a".repeat(1000) + "<p>").getBytes());
		waitFor(() -> shadowOf(charger.webwindow).getLastLoadData().data.startsWith("<p>"));
		// As on the cart screen, the last load is the three bytes of the final read followed by a
		// NUL byte.
		assertTrue(shadowOf(charger.webwindow).getLastLoadData().data.startsWith("<p>\0"));
	}

	@Test
	public void noReplyIn20SecondsGivesTheChargerHints() {
		charger();
		click(R.id.charger_info_button);
		// After 10 idle seconds no hint has appeared yet; after 20 seconds both have.
		idleFor(10);
		assertFalse(ShadowToast.showedToast("Please Ensure that the Charger is On"));
		idleFor(10);
		assertTrue(ShadowToast.showedToast("Please Ensure that the USB-to-Serial\r\nCable is Plugged into Your Phone\r\nor Tablet and Plugged into the Charger"));
		assertTrue(ShadowToast.showedToast("Please Ensure that the Charger is On"));
	}

	@Test
	public void enterBootloaderOpensTheBootloaderScreen() {
		charger();
		click(R.id.enter_bootloader_button);
		// Here the bootloader command is preceded by ENTER_HTML_MODE, unlike on the configure
		// screen, which sends CART_ENTER_BOOTLOADER_MODE alone.
		assertArrayEquals(bytes(UARTService.ENTER_HTML_MODE, UARTService.CHARGER_ENTER_BOOTLOADER_MODE), sent());
		started(BootloaderActivity.class);
	}
}
