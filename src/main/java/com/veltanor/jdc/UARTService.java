/*
 * Single application-wide holder of the FTDI serial link: connectFTDI opens the device, and
 * screens then test uart_connected and write through ftDev, sending the one-byte commands or the
 * ready-made bootloader frames kept here as constants.
 */
package com.veltanor.jdc;

import android.app.Application;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

/**
 * Application object shared by every screen. It holds the serial link to the cart or charger and
 * the commands sent over it.
 */
public class UARTService extends Application {

	/**
	 * Null until connectFTDI finds a device; a later call that finds no device leaves it as it
	 * was.
	 */
	public FT_Device ftDev;
	/**
	 * Set true only in connectFTDI, after a device is opened; nothing in this class sets it back
	 * to false.
	 */
	public boolean uart_connected = false;

	// Cart and charger commands, one byte each. None of them is a bootloader framing byte (SOH,
	// EOT, DLE) or the mark (23) that starts the log reply.
	public static final byte[] NO_SELECTION = {0x20};
	public static final byte[] ENTER_HTML_MODE = {0x21};
	public static final byte[] CART_INFO = {0x22};
	public static final byte[] CART_BATT1_INFO = {0x23};
	public static final byte[] CART_BATT2_INFO = {0x24};
	public static final byte[] CART_SHOW_LOG = {0x25};
	public static final byte[] CART_ENTER_BOOTLOADER_MODE = {0x26};
	public static final byte[] CART_EXPORT_LOG = {0x27};
	public static final byte[] CART_EXPORT_AND_CLEAN_LOG = {0x28};
	public static final byte[] CART_NEW_NAME = {0x29};
	public static final byte[] CART_SEND_USER_PINS_FILE = {0x2A};
	public static final byte[] WIFI_ON = {0x2B};
	public static final byte[] WIFI_OFF = {0x2C};
	public static final byte[] CHARGER_INFO = {0x2D};
	public static final byte[] CHARGER_BATT1_INFO = {0x2E};
	public static final byte[] CHARGER_BATT2_INFO = {0x2F};
	public static final byte[] CHARGER_ENTER_BOOTLOADER_MODE = {0x30};

	// Bootloader commands, framed as BootloaderActivity frames its own: SOH, the command, its
	// CRC-16 low byte first, EOT, with SOH, EOT and DLE escaped by DLE.
	public static final byte[] START_BOOTLOADER_APP = {0x01, 0x10, 0x01, 0x21, 0x10, 0x10, 0x04};
	/**
	 * Command 2 has CRC 0x2042, sent low byte 0x42 first, and none of its bytes needs a DLE.
	 * START_BOOTLOADER_APP above differs: command 1 has CRC 0x1021, so both the command and the
	 * CRC high byte 0x10 are preceded by DLE.
	 */
	public static final byte[] ERASE_MICROPROCESSOR = {0x01, 0x02, 0x42, 0x20, 0x04};
	public static final byte[] RUN_APP = {0x01, 0x05, (byte) 0xA5, 0x50, 0x04};

	/**
	 * Opens the first FTDI device at 115200 baud. With no device attached the link stays down.
	 */
	public void connectFTDI() {
		try {
			// The count comes first because openByIndex picks from the list this call builds; with
			// a count of 0 nothing is opened.
			D2xxManager ftD2xx = D2xxManager.getInstance(this);
			if (ftD2xx.createDeviceInfoList(this) > 0) {
				ftDev = ftD2xx.openByIndex(this, 0);
			}
		} catch (D2xxManager.D2xxException e) {
			// On a driver error the trace is printed and ftDev keeps whatever it held before.
			e.printStackTrace();
		}
		if (ftDev != null) {
			ftDev.setBaudRate(115200);
			uart_connected = true;
		}
	}
}
