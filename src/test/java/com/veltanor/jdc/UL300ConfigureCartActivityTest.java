/*
 * Robolectric tests of the cart configuration screen, reached from the main screen through the
 * cart screen. Its commands go out without ENTER_HTML_MODE, a new name is padded to 16 bytes, and
 * a chosen .pins file is sent zero-filled to 2500 bytes.
 */
package com.veltanor.jdc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UL300ConfigureCartActivityTest extends Screens {

	UL300ConfigureCartActivity configure() {
		start();
		open(R.id.ul300_cart_button, UL300CartActivity.class);
		return open(R.id.configure_cart_button, UL300ConfigureCartActivity.class);
	}

	@Test
	public void wifiOnAndOff() {
		configure();
		click(R.id.wifi_on_button);
		assertArrayEquals(UARTService.WIFI_ON, sent());
		assertEquals("WiFi Radio is Enabled", ShadowToast.getTextOfLatestToast());
		click(R.id.wifi_off_button);
		assertArrayEquals(UARTService.WIFI_OFF, sent());
		assertEquals("WiFi Radio is Disabled", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exportingTheLogReturnsToTheCartScreen() {
		configure();
		click(R.id.cart_export_log_button);
		assertArrayEquals(UARTService.CART_EXPORT_LOG, sent());
		// Both export commands send their byte and then start the cart screen.
		started(UL300CartActivity.class);
		click(R.id.cart_export_and_clean_log_button);
		assertArrayEquals(UARTService.CART_EXPORT_AND_CLEAN_LOG, sent());
		started(UL300CartActivity.class);
	}

	@Test
	public void renameSendsSixteenPaddedBytesAndRefusesLongerNames() {
		configure();
		rename("Cart Fifteen 15");
		// A 15-character name plus one zero byte fills the 16 bytes after CART_NEW_NAME.
		assertArrayEquals(bytes(UARTService.CART_NEW_NAME, "Cart Fifteen 15".getBytes(), new byte[1]), sent());

		// A 16-character name is refused with a toast, and nothing is written.
		rename("Cart Sixteen 16!");
		assertEquals("NAME IS TOO LONG", ShadowToast.getTextOfLatestToast());
		assertEquals(0, sent().length);
	}

	void rename(String name) {
		click(R.id.rename_cart_button);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A zero-second idle runs what the positive button posted.
		idleFor(0);
	}

	@Test
	public void theChosenPinFileGoesOutAs2500Bytes() throws Exception {
		Files.write(new File(downloads(), "users.pins").toPath(), "1234,Ann\n".getBytes());
		Files.write(new File(downloads(), "notes.txt").toPath(), "not pins".getBytes());
		UL300ConfigureCartActivity configure = configure();
		click(R.id.download_PIN_file_button);
		// Only users.pins is listed; notes.txt is not offered.
		assertEquals(1, configure.list.getAdapter().getCount());
		configure.list.performItemClick(null, 0, 0);

		// The 9-byte file is zero-filled to 2500 bytes.
		byte[] pins = Arrays.copyOf("1234,Ann\n".getBytes(), 2500);
		assertArrayEquals(bytes(UARTService.CART_SEND_USER_PINS_FILE, pins), sent());
	}

	@Test
	public void withNoDownloadsFolderThePinListIsEmpty() {
		UL300ConfigureCartActivity configure = configure();
		// The folder is removed after the screen opens, to check that the listing copes with it
		// missing.
		assertTrue(downloads().delete());
		click(R.id.download_PIN_file_button);
		assertEquals(0, configure.list.getAdapter().getCount());
	}

	@Test
	public void enterBootloaderOpensTheBootloaderScreen() {
		configure();
		click(R.id.cart_enter_bootloader_button);
		assertArrayEquals(UARTService.CART_ENTER_BOOTLOADER_MODE, sent());
		started(BootloaderActivity.class);
	}
}
