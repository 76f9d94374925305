/*
 * Base for the screen tests. Before each test one FT_Device is put in D2xxManager.attached. open()
 * moves from screen to screen by clicking a button and rebuilding the activity it started, keeping
 * the current one in screen. sent() reads the device's writes a slice at a time, while waitFor,
 * busy and idleFor let reader threads and timers run.
 */
package com.veltanor.jdc;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * What the screen tests share: a stand-in device plugged in, and the screens opened from the
 * launcher as the program joins them.
 */
abstract class Screens {

	FT_Device device;
	ActivityController<? extends Activity> screen;
	/**
	 * How many written bytes earlier sent() calls have already returned.
	 */
	private int taken;

	@Before
	public void plugInDevice() {
		// attached is static, so it is cleared first; otherwise a device from an earlier test
		// would stay listed.
		D2xxManager.attached.clear();
		device = new FT_Device();
		D2xxManager.attached.add(device);
		downloads().mkdirs();
	}

	@After
	public void stopReaders() {
		// Pausing the current screen ends its reader, so no thread keeps polling the device after
		// the test.
		screen.pause();
	}

	MainScreenActivity start() {
		screen = Robolectric.buildActivity(MainScreenActivity.class).setup();
		return (MainScreenActivity) screen.get();
	}

	/** Presses a button and opens the screen it starts; the screen it leaves is paused. */
	<T extends Activity> T open(int buttonId, Class<T> next) {
		click(buttonId);
		Intent intent = started(next);
		// The old screen is paused before the new one is built, so its reader is not left polling
		// the same device.
		screen.pause();
		ActivityController<T> opened = Robolectric.buildActivity(next, intent).setup();
		screen = opened;
		// Discards what the new screen wrote while being set up.
		sent();
		return opened.get();
	}

	void click(int buttonId) {
		screen.get().findViewById(buttonId).performClick();
	}

	Intent started(Class<? extends Activity> next) {
		Intent intent = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(next.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The bytes written to the device since the last call. */
	byte[] sent() {
		byte[] all = device.written();
		// With 5 bytes written and taken at 3, this returns the last 2 bytes and sets taken to 5.
		byte[] recent = Arrays.copyOfRange(all, taken, all.length);
		taken = all.length;
		return recent;
	}

	static byte[] bytes(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) out.write(part, 0, part.length);
		return out.toByteArray();
	}

	/** Runs the main thread until done holds; replies come from the screens' reader threads. */
	static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			// The limit is wall-clock time, since the replies come from real threads.
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(getMainLooper()).idle();
		}
	}

	/** The main thread is busy until the reader has taken what the device sent, and millis more. */
	void busy(int millis) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// A queue of 0 means the reader has taken every byte the device sent.
		while (device.getQueueStatus() > 0) {
			assertTrue("not read", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
		Thread.sleep(millis);
	}

	static void idleFor(int seconds) {
		// Moves the main looper's clock forward, so timers posted up to that time run.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static File downloads() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	}
}
