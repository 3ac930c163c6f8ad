package com.dalvivik.fun.missilelauncher.usb;

import javax.usb.UsbException;

/**
 * <p> Exception indicating that the USB missile launcher device have not been found. </p>.
 */
public class UsbMissileLauncherNotFoundException extends UsbException {

	/**
	 * Kept fixed so that serialized instances stay compatible when this class is recompiled.
	 */
	private static final long serialVersionUID = -8105732244845603033L;

	/**
	 * <p> Constructs a {@code UsbMissileLauncherNotFoundException} with the specified detail message. </p>
	 *
	 * @param message the detail message.
	 */
	public UsbMissileLauncherNotFoundException(String message) { super(message); }
}
