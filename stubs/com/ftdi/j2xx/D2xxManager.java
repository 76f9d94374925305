/*
 * Stand-in for FTDI's D2XX driver for Android (d2xx.jar), which no package registry serves: just
 * the members the app calls. The devices plugged in are those in attached; a test or a run puts
 * them there.
 */
package com.ftdi.j2xx;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class D2xxManager {

	public static final List<FT_Device> attached = new ArrayList<>();

	private static D2xxManager instance;
	private final List<FT_Device> deviceList = new ArrayList<>();

	public static class D2xxException extends IOException {
		public D2xxException(String message) {
			super(message);
		}
	}

	public static synchronized D2xxManager getInstance(Context context) throws D2xxException {
		if (context == null) throw new D2xxException("no context");
		if (instance == null) instance = new D2xxManager();
		return instance;
	}

	/** Takes a new list of the devices plugged in and returns how many there are. */
	public synchronized int createDeviceInfoList(Context context) {
		deviceList.clear();
		deviceList.addAll(attached);
		return deviceList.size();
	}

	/** The device at index in the last list taken, or null. */
	public synchronized FT_Device openByIndex(Context context, int index) {
		// Nothing is opened here: the listed object is returned as it is, whereas the real driver
		// opens the USB device behind it.
		return index < deviceList.size() ? deviceList.get(index) : null;
	}
}
