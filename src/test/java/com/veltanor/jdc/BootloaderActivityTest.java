/*
 * Robolectric tests of the bootloader screen, driven through the test FT_Device. Helpers build an
 * Intel HEX image as raw records and as file text, together with the CRC-16 frames the screen is
 * expected to send. Each test clicks buttons, compares the bytes sent with those frames, and
 * answers with device frames whose first byte names the step that ended. The 30-record limit per
 * program frame, the escaping and the CRC byte order all live in these helpers, so a change to the
 * screen's framing must be mirrored here.
 */
package com.veltanor.jdc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BootloaderActivityTest extends Screens {

	/** The image: 30 four-byte data records from 0x1D000000; its verify frame's CRC needs escaping. */
	static final byte[] IMAGE = new byte[120];
	static {
		// i * 36 wraps in the byte cast; i = 8, for example, gives 288, stored as 0x20.
		for (int i = 0; i < IMAGE.length; i++) IMAGE[i] = (byte) (i * 36);
	}

	/** An extended linear address, the data records and end of file: 32 records, two frames. */
	static List<byte[]> records() {
		List<byte[]> records = new ArrayList<>();
		// Type 4 sets the upper 16 address bits to 0x1D00, so the data records, whose 16-bit
		// addresses run from 0 to 116, load from 0x1D000000.
		records.add(record(4, 0, (byte) 0x1D, (byte) 0x00));
		for (int a = 0; a < IMAGE.length; a += 4) records.add(record(0, a, Arrays.copyOfRange(IMAGE, a, a + 4)));
		// Type 1 with no data encodes as :00000001FF, the same line the file-listing test writes.
		records.add(record(1, 0));
		return records;
	}

	static byte[] record(int type, int address, byte... data) {
		// Layout: data length, address high byte, address low byte, type, data, then a checksum
		// that makes all bytes sum to zero mod 256; record(1, 0) gives 00 00 00 01 FF.
		byte[] record = new byte[data.length + 5];
		record[0] = (byte) data.length;
		record[1] = (byte) (address >> 8);
		record[2] = (byte) address;
		record[3] = (byte) type;
		System.arraycopy(data, 0, record, 4, data.length);
		int sum = 0;
		for (int i = 0; i < record.length - 1; i++) sum += record[i];
		record[record.length - 1] = (byte) -sum;
		return record;
	}

	static String hexFile() {
		StringBuilder file = new StringBuilder();
		for (byte[] record : records()) {
			file.append(':');
			// %02X prints a Byte unsigned, so (byte) 0xFF becomes FF.
			for (byte b : record) file.append(String.format("%02X", b));
			file.append('\n');
		}
		return file.toString();
	}

	/** CRC-16 with polynomial 0x1021, a bit at a time. */
	static int crc(byte[] data) {
		// Starts from 0 and feeds each byte in at the top, so crc({1}) is 0x1021, the value framed
		// in UARTService.START_BOOTLOADER_APP.
		int crc = 0;
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
		}
		return crc & 0xFFFF;
	}

	/** SOH, the payload and its CRC low byte first, SOH, EOT and DLE escaped by DLE, EOT. */
	static byte[] frame(byte[] payload) {
		int crc = crc(payload);
		byte[] body = Arrays.copyOf(payload, payload.length + 2);
		body[payload.length] = (byte) crc;
		body[payload.length + 1] = (byte) (crc >> 8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		// The CRC bytes are escaped along with the payload, but the opening SOH and the closing
		// EOT are written bare.
		for (byte b : body) {
			if (b == 1 || b == 4 || b == 16) out.write(16);
			out.write(b);
		}
		out.write(4);
		return out.toByteArray();
	}

	static byte[] frame(int... payload) {
		byte[] bytes = new byte[payload.length];
		for (int i = 0; i < payload.length; i++) bytes[i] = (byte) payload[i];
		return frame(bytes);
	}

	/** Command 3 and the raw bytes of up to 30 records, from record first on. */
	static byte[] programFrame(int first) {
		List<byte[]> records = records();
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		payload.write(3);
		// With 32 records, first = 0 takes the address record and 29 data records, and first = 30
		// takes the last data record and the end record.
		for (byte[] record : records.subList(first, Math.min(first + 30, records.size()))) payload.write(record, 0, record.length);
		return frame(payload.toByteArray());
	}

	/** Command 4, start address 0x9D000000, the image's length and CRC, each low byte first. */
	static byte[] verifyFrame() {
		int crc = crc(IMAGE);
		// The length 120 fits in its low byte, so the three bytes after it are zero; each int is
		// cut to its low byte by frame(int...).
		return frame(4, 0x00, 0x00, 0x00, 0x9D, IMAGE.length, 0, 0, 0, crc, crc >> 8);
	}

	BootloaderActivity bootloader() {
		start();
		open(R.id.ul300_charger_button, UL300ChargerActivity.class);
		// The screen is reached as a user would reach it: main screen, then charger screen, then
		// its enter-bootloader button.
		return open(R.id.enter_bootloader_button, BootloaderActivity.class);
	}

	/** The device answers with a frame, and the test waits until the status shows it. */
	void answer(BootloaderActivity bootloader, String shows, int... payload) {
		device.deviceSends(frame(payload));
		waitFor(() -> bootloader.statusText.getText().toString().contains(shows));
	}

	void connect(BootloaderActivity bootloader) {
		click(R.id.connect_to_bootloader_button);
		// Reply command 1 with 2 and 7 is what the status shows as version 2.7.
		answer(bootloader, "Bootloader Version", 1, 2, 7);
		// Drops START_BOOTLOADER_APP from the record of writes, so a test's next sent() holds only
		// what follows.
		sent();
	}

	void choose(BootloaderActivity bootloader, String name) {
		click(R.id.download_file_button);
		ListAdapter files = bootloader.list.getAdapter();
		for (int i = 0; i < files.getCount(); i++) {
			if (files.getItem(i).equals(name)) bootloader.list.performItemClick(null, i, i);
		}
	}

	/** Connected, with the image chosen. */
	BootloaderActivity ready() throws Exception {
		Files.write(new File(downloads(), "app.hex").toPath(), hexFile().getBytes());
		BootloaderActivity bootloader = bootloader();
		connect(bootloader);
		choose(bootloader, "app.hex");
		return bootloader;
	}

	/** The image goes out in two frames, the second on the reply to the first. */
	void programmed(BootloaderActivity bootloader) {
		assertArrayEquals(programFrame(0), sent());
		// Command 3 answers the first program frame and draws the second.
		answer(bootloader, "Record: 31", 3);
		assertArrayEquals(programFrame(30), sent());
	}

	@Test
	public void connectShowsTheBootloaderVersion() throws Exception {
		BootloaderActivity bootloader = bootloader();
		// The screen reads again after a pause.
		screen.pause().resume();
		// Clears whatever the screen wrote while resuming, so the next assert sees only the
		// connect command.
		sent();
		click(R.id.connect_to_bootloader_button);
		assertArrayEquals(UARTService.START_BOOTLOADER_APP, sent());
		// The reply comes in two reads, each handled after the reader has polled again.
		byte[] reply = frame(1, 2, 7);
		device.deviceSends(Arrays.copyOf(reply, 3));
		// The first three bytes are SOH, DLE and the command byte 01, so the cut falls just after
		// an escape; busy makes sure the reader has taken them before the rest is queued.
		busy(200);
		device.deviceSends(Arrays.copyOfRange(reply, 3, reply.length));
		busy(200);
		waitFor(() -> bootloader.statusText.getText().toString().contains("Bootloader Version:  2.7"));
		assertTrue(bootloader.erase_button.isEnabled());
		// The reply ends the wait for it.
		idleFor(10);
		// No screen has been started, unlike in the no-reply test below, which lands on the main
		// screen.
		assertNull(shadowOf(bootloader).getNextStartedActivity());
	}

	@Test
	public void connectWithNoReplyGivesTheHintsAndReturnsToTheMainScreen() {
		bootloader();
		click(R.id.connect_to_bootloader_button);
		idleFor(10);
		assertTrue(ShadowToast.showedToast("Please Ensure that the Device is On"));
		started(MainScreenActivity.class);
	}

	@Test
	public void hexAndTextFilesAreListedAndALineWithoutAColonIsRefused() throws Exception {
		BootloaderActivity bootloader = bootloader();
		connect(bootloader);
		// The folder is empty after setup, so delete succeeds, and the listing must cope with the
		// folder missing.
		assertTrue(downloads().delete());
		click(R.id.download_file_button);
		assertEquals(0, bootloader.list.getAdapter().getCount());

		downloads().mkdirs();
		Files.write(new File(downloads(), "app.hex").toPath(), hexFile().getBytes());
		Files.write(new File(downloads(), "bad.txt").toPath(), ":00000001FF\nnot a record\n".getBytes());
		Files.write(new File(downloads(), "notes.doc").toPath(), ":00000001FF\n".getBytes());
		choose(bootloader, "app.hex");
		choose(bootloader, "bad.txt");
		// Only the .hex and .txt files are listed; notes.doc is left out although its content is a
		// valid record.
		assertEquals(2, bootloader.list.getAdapter().getCount());
		assertTrue(bootloader.statusText.getText().toString().endsWith("Not a Valid Hex File"));
		// A refused choice leaves programming disabled even though a valid file was chosen before
		// it.
		assertFalse(bootloader.program_button.isEnabled());
	}

	@Test
	public void eraseProgramAndVerifyEachByItsOwnButton() throws Exception {
		BootloaderActivity bootloader = ready();
		click(R.id.erase_button);
		assertArrayEquals(UARTService.ERASE_MICROPROCESSOR, sent());
		answer(bootloader, "Erasing Memory", 2);
		// The countdown shows a time from 0 to 5.x seconds, and five idle seconds then bring the
		// erased message.
		assertTrue(bootloader.statusText.getText().toString().matches("Erasing Memory - Time Remaing: [0-5]\\.\\d+secs"));
		idleFor(5);
		assertTrue(bootloader.statusText.getText().toString().contains("Program Memory is Erased"));

		click(R.id.program_button);
		programmed(bootloader);
		answer(bootloader, "Programming Memory is Complete", 3);
		// Programming alone does not go on to verify: after the last reply nothing more is
		// written.
		assertEquals(0, sent().length);

		click(R.id.verify_button);
		assertArrayEquals(verifyFrame(), sent());
		answer(bootloader, "Verification Succeeded", 4);
		idleFor(1);
		// A verify answered with command 4 is not marked failed afterwards.
		assertFalse(bootloader.statusText.getText().toString().contains("Verification Failed"));

		click(R.id.verify_button);
		idleFor(1);
		// A verify left unanswered shows a failure within one idle second.
		assertTrue(bootloader.statusText.getText().toString().contains("Verification Failed"));
		sent();

		// Programming again sends the whole image again.
		click(R.id.program_button);
		assertArrayEquals(programFrame(0), sent());
	}

	@Test
	public void programMicroErasesProgramsAndVerifiesInOneChain() throws Exception {
		BootloaderActivity bootloader = ready();
		click(R.id.program_micro_button);
		assertArrayEquals(UARTService.ERASE_MICROPROCESSOR, sent());
		answer(bootloader, "Erasing Memory", 2);
		idleFor(5);
		programmed(bootloader);
		// In the chain, reply 3 to the last program frame leads straight to the verify frame.
		answer(bootloader, "Verifying Memory", 3);
		assertArrayEquals(verifyFrame(), sent());
		answer(bootloader, "Verification Succeeded", 4);
	}

	@Test
	public void runApplicationStartsTheAppAndReturnsToTheMainScreen() {
		BootloaderActivity bootloader = bootloader();
		connect(bootloader);
		click(R.id.run_app_button);
		assertArrayEquals(UARTService.RUN_APP, sent());
		started(MainScreenActivity.class);
	}
}
