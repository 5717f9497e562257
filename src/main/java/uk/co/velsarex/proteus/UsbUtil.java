package uk.co.velsarex.proteus;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Finds an attached USB-serial adapter by its vendor id.
 */
public class UsbUtil {
	/**
	 * USB-serial bridge makers: FTDI, Prolific, Silicon Labs, WCH.
	 */
	private static final int[] SERIAL_VENDOR_IDS = { 0x0403, 0x067B, 0x10C4, 0x1A86 };

	/**
	 * Returns the first attached USB-serial adapter, or null when there is none.
	 */
	public static UsbDevice findSupportedDevice(Context c) {
		UsbManager um = (UsbManager) c.getSystemService(Context.USB_SERVICE);
		if (um == null) return null;
		for (UsbDevice d : um.getDeviceList().values()) {
			for (int vendor : SERIAL_VENDOR_IDS) {
				if (d.getVendorId() == vendor) return d;
			}
		}
		return null;
	}
}
