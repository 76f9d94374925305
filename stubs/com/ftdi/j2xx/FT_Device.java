/*
 * Stand-in for the D2XX driver's FT_Device and for the cable and device behind it. What the app
 * writes is kept for written(); deviceSends() queues bytes as if the device had sent them.
 * The app's reader threads poll it, so every member is synchronized.
 */
package com.ftdi.j2xx;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;

public class FT_Device {

	private final ArrayDeque<Byte> received = new ArrayDeque<>();
	private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

	public synchronized boolean setBaudRate(int baudRate) {
		// No rate is applied; the real driver sets the chip's baud rate, while this stub only
		// checks that the number is positive.
		return baudRate > 0;
	}

	public synchronized int write(byte[] data) {
		return write(data, data.length, true);
	}

	public synchronized int write(byte[] data, int length, boolean wait) {
		sent.write(data, 0, length);
		return length;
	}

	/** Takes up to length of the bytes waiting and returns how many it took. */
	public synchronized int read(byte[] data, int length) {
		int count = Math.min(length, received.size());
		for (int i = 0; i < count; i++) data[i] = received.poll();
		return count;
	}

	public synchronized int getQueueStatus() {
		return received.size();
	}

	/** Flag 1 drops the bytes waiting to be read; flag 2, the bytes waiting to be sent, of which there are none. */
	public synchronized boolean purge(byte flags) {
		if ((flags & 1) != 0) received.clear();
		return true;
	}

	public synchronized void deviceSends(byte[] data) {
		for (byte b : data) received.add(b);
	}

	public synchronized byte[] written() {
		return sent.toByteArray();
	}
}
