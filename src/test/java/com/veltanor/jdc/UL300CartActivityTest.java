/*
 * Robolectric tests of the cart screen. Each button sends ENTER_HTML_MODE and then its request,
 * and the device's reply is loaded into webWindow. A reply starting with byte 23 is saved as a CSV
 * file in Downloads. Ten seconds without a reply bring the cable and power hints.
 */
package com.veltanor.jdc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UL300CartActivityTest extends Screens {

	static final String CABLE_HINT = "Please Ensure that the USB-to-Serial\r\nCable is Plugged into Your Phone\r\nor Tablet and Plugged into the Cart";

	UL300CartActivity cart() {
		start();
		return open(R.id.ul300_cart_button, UL300CartActivity.class);
	}

	@Test
	public void eachRequestGoesOutInHtmlModeAndTheReplyIsShown() throws Exception {
		UL300CartActivity cart = cart();
		click(R.id.cart_info_button);
		click(R.id.cart_battery1_button);
		click(R.id.cart_battery2_button);
		click(R.id.cart_show_log_button);
		assertArrayEquals(bytes(UARTService.ENTER_HTML_MODE, UARTService.CART_INFO,
				UARTService.ENTER_HTML_MODE, UARTService.CART_BATT1_INFO,
				UARTService.ENTER_HTML_MODE, UARTService.CART_BATT2_INFO,
				UARTService.ENTER_HTML_MODE, UARTService.CART_SHOW_LOG), sent());

		device.deviceSends("<h1>Cart 12</h1>".getBytes());
		// The reply stays whole while the screen is busy and the reader goes on.
		busy(700);
		waitFor(() -> shadowOf(cart.webWindow).getLastLoadData().data.startsWith("<h1>Cart 12</h1>"));
		// The reply stops the wait, so no hints follow.
		idleFor(10);
		assertFalse(ShadowToast.showedToast(CABLE_HINT));

		// A reply longer than one read: the second read shows only its own text.
		device.deviceSends(("a".repeat(2000) + "<p>").getBytes());
		waitFor(() -> shadowOf(cart.webWindow).getLastLoadData().data.startsWith("<p>"));
		// The last load is the three bytes of the final read followed by a NUL byte, with none of
		// the repeated a's.
		assertTrue(shadowOf(cart.webWindow).getLastLoadData().data.startsWith("<p>\0"));
	}

	@Test
	public void aLogReplyIsSavedAsCsvInDownloads() throws Exception {
		cart();
		click(R.id.cart_show_log_button);
		device.deviceSends("\u0017Drawer,User\n1,Ann\n".getBytes());
		File[] saved = new File[1];
		// log() gives null until exactly one matching file exists, so waitFor keeps polling until
		// then.
		waitFor(() -> (saved[0] = log()) != null);

		assertEquals("\u0017Drawer,User\n1,Ann\n", new String(Files.readAllBytes(saved[0].toPath())));
		assertFalse(saved[0].getName().contains(":"));
		assertTrue(ShadowToast.showedToast("CSV File Saved in Downloads"));
	}

	static File log() {
		File[] logs = downloads().listFiles((dir, name) -> name.startsWith("eDrawerLog - ") && name.endsWith(".csv"));
		return logs.length == 1 ? logs[0] : null;
	}

	@Test
	public void noReplyIn10SecondsGivesTheHints() throws Exception {
		UL300CartActivity cart = cart();
		click(R.id.cart_info_button);
		idleFor(10);
		assertTrue(ShadowToast.showedToast(CABLE_HINT));
		assertTrue(ShadowToast.showedToast("Please Ensure that the Cart is On"));
		// Left without a reply, the screen's reader ends.
		Thread reader = cart.read_thread;
		screen.pause();
		// The reader is joined for up to one second after pause and must have ended by then.
		reader.join(1000);
		assertFalse(reader.isAlive());
	}
}
