package com.dalvivik.fun.missilelauncher.usb;

import com.dalvivik.fun.missilelauncher.AbstractMissileLauncherController;
import com.dalvivik.logging.Logger;

import java.util.ArrayList;
import java.util.List;

import javax.usb.UsbClaimException;
import javax.usb.UsbControlIrp;
import javax.usb.UsbDevice;
import javax.usb.UsbDisconnectedException;
import javax.usb.UsbException;
import javax.usb.UsbHostManager;
import javax.usb.UsbHub;
import javax.usb.UsbInterface;
import javax.usb.UsbInterfacePolicy;
import javax.usb.UsbNotActiveException;
import javax.usb.UsbServices;
import javax.usb.event.UsbDeviceDataEvent;
import javax.usb.event.UsbDeviceErrorEvent;
import javax.usb.event.UsbDeviceEvent;
import javax.usb.event.UsbDeviceListener;

/**
 * <p> Class for controlling a usb missile launcher. </p>
 */
public class UsbMissileLauncherController
	   extends AbstractMissileLauncherController
	   implements UsbDeviceListener {

	/**
	 * <p> Packets that are used for initializing the controller before sending a command. </p>
	 */
	protected static final byte[] PACKET_INIT_A = new byte[] {0x55, 0x53, 0x42, 0x43, 0, 0, 0x04, 0};
	/**
	 * executeCommand sends A then B both before and after the command packet.
	 */
	protected static final byte[] PACKET_INIT_B = new byte[] {0x55, 0x53, 0x42, 0x43, 0, 0x40, 0x02, 0};


	/**
	 * <p> Byte array of 64 bytes with all 0s. Base for the command packets. </p>
	 */
	protected static final byte[] PACKET_COMMAND = new byte[64];

	/**
	 * <p> Id for the Product and Vendor for the USB missile launcher. </p>
	 */
	protected static final short ID_VENDOR = 4400;
	/**
	 * Both ids must match a device descriptor during the bus search.
	 */
	protected static final short ID_PRODUCT = 514;

	/**
	 * In a USB setup packet, 0x21 is a host-to-device class request addressed to an interface.
	 */
	protected static final byte USB_REQUEST_TYPE_HID = (byte)0x21;

	/**
	 * <p> Logging. </p>
	 */
	protected Logger log;

	/**
	 * <p> The usb device that is the missile launcher. </p>
	 */
	protected UsbDevice _usbDevice;

	/**
	 * <p> The usb interface for the missile launcher. </p>
	 */
	protected UsbInterface _usbInterface;


	/**
	 * <p> Constructs a new controller and initilizes the usb device. Uses {@link Logger#LOGGER_IGNORE} as logger. </p>.
	 *
	 * @throws UsbDisconnectedException The device has been disconected.
	 * @throws UsbException A problem occured while claiming the interface.
	 *
	 * @see UsbMissileLauncherController#UsbMissileLauncherController(boolean, Logger)
	 */
	public UsbMissileLauncherController()
		   throws UsbDisconnectedException, UsbException {
		// Quiet default: no demo movements, and log output is discarded.
		this(false, Logger.LOGGER_IGNORE);
	}


	/**
	 * <p> Constructs a new controller and initilizes the usb device. </p>.
	 *
	 * @param doDemoMovements If {@code true} then the usb missile launcher controller moves up, left, down and right
	 *         when it is being initalized. This implementation will not fire any missiles.
	 * @param log The logger implementation to use.
	 *
	 * @throws UsbDisconnectedException The device has been disconected.
	 * @throws UsbException A problem occured while claiming the interface.
	 */
	public UsbMissileLauncherController(final boolean doDemoMovements, final Logger log)
		   throws UsbDisconnectedException, UsbException {
		// Must be set first, because initUsbDevice logs through it.
		this.log = log;

		// Must complete before the demo movements, which send packets through _usbDevice.
		initUsbDevice();

		if (doDemoMovements) {
			// Movements only, no missiles fired here.
			moveUp();
			moveLeft();
			moveDown();
			moveRight();
		}
	}


	/**
	 * Releases the interface claimed in initUsbDevice. Call it once, after the last command.
	 */
	public void cleanup()
		   throws UsbClaimException, UsbNotActiveException, UsbDisconnectedException, UsbException {

		_usbInterface.release();
	}

	/**
	 * <p> Initilizes the usb device. </p>.
	 *
	 * @throws UsbDisconnectedException If the device has been disconected.
	 * @throws UsbMissileLauncherNotFoundException If the USB missile launcher device is not found.
	 * @throws UsbException If there is any other USB error.
	 */
	protected void initUsbDevice()
			  throws UsbDisconnectedException, UsbMissileLauncherNotFoundException, UsbException {
		// Some init and constants
		UsbServices services = null;
		UsbHub rootHub = null;
		short vendorId = ID_VENDOR;
		short productId = ID_PRODUCT;
		// USB HID interface class code
		byte interfaceClass = (byte)0x03;

		// Getting USB services. These services are on the host JVM, and not for any individual USB devices.
		try {
			if (log.isDebugEnabled()) {
				log.debug("Getting USB services...");
			}
			services = UsbHostManager.getUsbServices();
			log.info("Got USB services.");
		} catch (UsbException e) {
			log.error("Got UsbException while trying to trying to get the USB services. Unable to continue.", e);
			throw e;
		} catch (SecurityException e) {
			log.error("Got SecurityException while trying to trying to get the USB services. "
					  + "Are we allowed to access the USB bus? Unable to continue.", e);
			throw e;
		}

		// Getting USB root HUB. Virtual HUB that other USB devices are connected to on the JVM.
		try {
			if (log.isDebugEnabled()) {
				log.debug("Getting virtual USB root HUB...");
			}
			rootHub = services.getRootUsbHub();
			log.info("Got virtual USB root HUB.");
		} catch (UsbException e) {
			log.error("Got UsbException while trying to trying to get the virtual USB root HUB. Unable to continue.", e);
			throw e;
		} catch (SecurityException e) {
			log.error("Got SecurityException while trying to trying to get the virtual USB root HUB. Unable to continue.",
					  e);
			throw e;
		}

		// Getting USB devices for Product and Vendor ID for the USB missile launcher from any USB HUB device connected
		// to the JVM.
		log.info("Getting USB devices with vendor id [" + vendorId + "] and product id [" + productId + "]...");
		// Searches the whole device tree from the root hub, including the root itself. An empty
		// result throws below.
		List usbDevices = getUsbDevicesWithId(rootHub, vendorId, productId);
		int usbDeviceCount = usbDevices.size();

		// Checking if the USB devices were found + prepares interface with the usb device
		if (usbDeviceCount == 0) {
			throw new UsbMissileLauncherNotFoundException("Unable to detect the USB missile launcher. Is it connected?");
		}

		// With several matches, only the first in search order is used. A device always comes
		// before the devices attached beneath it.
		if (usbDeviceCount > 1) {
			log.warn("Found several devices USB missile launcher. This implementation currently only supports one device "
					 + "and will therefore continue just using one of them.");
		} else {
			log.info("Found one USB missile launcher.");
		}

		// Get a hold of the first missile launcher found.
		_usbDevice = (UsbDevice)usbDevices.get(0);

		// Add listener to the device in case of some errors.
		_usbDevice.addUsbDeviceListener(this);

		// Get the interface class for the missile launcher. We are gonna need to claim an interface for it soon.
		if (log.isDebugEnabled()) {
			log.debug("Getting USB HID interfaces for device...");
		}
		// The search starts at the launcher itself, so only its active configuration and any
		// devices below it are scanned. Interface class 0x03 is HID.
		List usbInterfaces = getUsbInterfacesWithInterfaceClass(_usbDevice, interfaceClass);
		int usbInterfaceCount = usbInterfaces.size();

		// Checking if any USB HID interface was found for the USB missile launcher.
		if (usbInterfaceCount == 0) {
			throw new UsbMissileLauncherNotFoundException("Unable to get any USB HID interfaces for the detected USB "
														  + "missile launcher.");
		}

		log.info("Found [" + usbInterfaceCount + "] USB HID interface(s).");

		// Using the first HID interface found.
		_usbInterface = (UsbInterface)usbInterfaces.get(0);

		// Claim interface. This actually locks the interface for us. No other applications in the JVM can use it.
		try {
			// The catch order is required: the three specific types extend UsbException and must
			// come before it. Each one logs and rethrows the same exception.
			if (log.isDebugEnabled()) {
				log.debug("Claiming USB interface...");
			}

			// The policy always answers true, asking javax.usb to take the interface even if it is
			// already claimed.
			_usbInterface.claim(new UsbInterfacePolicy() {
				public boolean forceClaim(final UsbInterface usbInterface) {
					return true;
				}
			});

			log.info("USB interface is claimed.");
		} catch (UsbClaimException e) {
			log.error("Got exception while claiming USB interface. Unable to continue.", e);
			throw e;
		} catch (UsbNotActiveException e) {
			log.error("Got exception while claiming USB interface. Unable to continue.", e);
			throw e;
		} catch (UsbDisconnectedException e) {
			log.error("Got exception while claiming USB interface. Unable to continue.", e);
			throw e;
		} catch (UsbException e) {
			log.error("Got exception while claiming USB interface. Unable to continue.", e);
			throw e;
		}

		// Finished!
		log.info("The USB missile launcher is ready for use!");
	}

	/**
	 * Builds a 64-byte packet. Bytes 1 to 5 are set to 1 for left, right, up, down and fire, bytes
	 * 6 and 7 are 0x08, and the rest are 0. For example, COMMAND_LEFT | COMMAND_FIRE (0x11) sets
	 * bytes 1 and 5.
	 */
	public boolean executeCommand(final int command) {

		// Creating the packet that should be sent to the missile launcher
		byte[] packet = new byte[PACKET_COMMAND.length];
		// The "> 0" test works because every flag is a positive bit below the sign bit.
		packet[1] = ((command & COMMAND_LEFT) > 0) ? (byte)0x01 : 0;
		packet[2] = ((command & COMMAND_RIGHT) > 0) ? (byte)0x01 : 0;
		packet[3] = ((command & COMMAND_UP) > 0) ? (byte)0x01 : 0;
		packet[4] = ((command & COMMAND_DOWN) > 0) ? (byte)0x01 : 0;
		packet[5] = ((command & COMMAND_FIRE) > 0) ? (byte)0x01 : 0;
		packet[6] = (byte)0x08;
		packet[7] = (byte)0x08;

		// Sending packets to the missile launcher for them to interpret.
		try {
			// Initilaizing the controller
			sendPacket(PACKET_INIT_A, 10);
			sendPacket(PACKET_INIT_B, 10);

			// Sending the command
			sendPacket(packet, 300);

			// Cleaning up the controller after the command was sent
			sendPacket(PACKET_INIT_A, 10);
			// The whole sequence waits at least 10 + 10 + 300 + 10 + 10 + 10 = 350 ms.
			sendPacket(PACKET_INIT_B, 10);
			// Ends with the all-zero base packet. Unlike a COMMAND_STOP packet built above, it
			// also has bytes 6 and 7 at 0.
			sendPacket(PACKET_COMMAND, 10);
		} catch (Exception e) {
			// Got exception, the command was obviously not executed.
			log.error("Got exception while sending packets to the launcher.", e);
			// A failure stops the sequence at that step, so the remaining packets, including the
			// trailing zero packet, are not sent.
			return false;
		}

		// Command has been successfully executed.
		return true;
	}


	/**
	 * <p> Sends the given packet of bytes ({@code byte[]}) to the USB device and then waits the given number of milliseconds.
	 * </p>.
	 *
	 * @param packet The bytes to send to the USB device.
	 * @param millisToWait The number of milliseconds to wait after sending the bytes to the USB device.
	 *
	 * @throws IllegalArgumentException Illegal argument.
	 * @throws UsbDisconnectedException The device has been disconected.
	 * @throws UsbException A problem occured with the usb.
	 */
	protected void sendPacket(final byte[] packet, long millisToWait)
			  throws IllegalArgumentException, UsbDisconnectedException, UsbException {
		// Control request carrying the packet to the device
		UsbControlIrp irp = _usbDevice.createUsbControlIrp(
				USB_REQUEST_TYPE_HID,
				(byte)0x09,
				(short)2,
				(short)1 // interface number
		);

		// Sending data synchronously
		irp.setData(packet);
		// Blocks until the transfer completes or throws, so the wait below starts only after
		// delivery.
		_usbDevice.syncSubmit(irp);

		// Now just wait a bit for the controller of the usb missile launcher to do it's cool blinking lights while
		// moving and get ready for more commands.
		try {
			// An interrupt ends the wait early and is passed on to the caller.
			Thread.sleep(millisToWait);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}



	/**
	 * <p> Returns all usb devices containing the provided vendor an product ids. </p>
	 *
	 * @param rootUsbHub The hub you want to search for the devices.
	 * @param vendorId The vendor id that the usb device you are searching for should have.
	 * @param productId The product id that the usb device you are searching for should have.
	 * @return A collection containing all the usb devices in the hub that has the provided vendor and product ids.
	 */
	private static List getUsbDevicesWithId(UsbDevice rootUsbHub, short vendorId, short productId) {

		// Collection for found usb devices
		List foundUsbDevices = new ArrayList();

		// Checks if root hub (if it is a hub) have same id as we are looking for.
		if ((vendorId == rootUsbHub.getUsbDeviceDescriptor().idVendor())
			&& ( productId == rootUsbHub.getUsbDeviceDescriptor().idProduct())) {
			// The starting device is checked as well, so a match at any depth is returned.
			foundUsbDevices.add(rootUsbHub);
		}

		// Search for USB device with id in other usb hubs if the root hub is a hub.
		if (rootUsbHub.isUsbHub()) {
			// Depth-first order: a device is listed before any matches attached beneath it.
			List usbInternalDevices = ((UsbHub)rootUsbHub).getAttachedUsbDevices();
			for (int i = 0; i < usbInternalDevices.size(); i++) {
				foundUsbDevices.addAll(
						getUsbDevicesWithId((UsbDevice)usbInternalDevices.get(i), vendorId, productId));
			}
		}

		// Return the result.
		return foundUsbDevices;
	}


	/**
	 * Collects interfaces of the given class from the device's active configuration and, if it is
	 * a hub, from every device below it. An unconfigured device adds none of its own.
	 */
	private static List getUsbInterfacesWithInterfaceClass(UsbDevice rootUsbHub, byte interfaceClass) {

		// Collection for found usb interfaces
		List foundUsbInterfaces = new ArrayList();

		if (rootUsbHub.isConfigured()) {
			List allUsbInterfaces = rootUsbHub.getActiveUsbConfiguration().getUsbInterfaces();
			for (int i = 0; i < allUsbInterfaces.size(); i++) {
				UsbInterface anUsbInterface = (UsbInterface)allUsbInterfaces.get(i);
				if (interfaceClass == (anUsbInterface.getUsbInterfaceDescriptor().bInterfaceClass())) {
					foundUsbInterfaces.add(anUsbInterface);
				}
			}
		}

		// Search for USB interfaces with the class in attached devices if the root hub is a hub.
		if (rootUsbHub.isUsbHub()) {
			List usbInternalDevices = ((UsbHub)rootUsbHub).getAttachedUsbDevices();
			for (int i = 0; i < usbInternalDevices.size(); i++) {
				foundUsbInterfaces.addAll(
						getUsbInterfacesWithInterfaceClass((UsbDevice)usbInternalDevices.get(i), interfaceClass));
			}
		}

		// Return the result.
		return foundUsbInterfaces;
	}


	/**
	 * <p> Gets called when data is successfully transferred to the USB device. </p>
	 */
	public void dataEventOccurred(UsbDeviceDataEvent event) {
		// The message is built only when debug is on. Data {1, -2, 3} is logged as "[1,-2,3]", and
		// empty data as "[]".
		if (log.isDebugEnabled()) {
			StringBuffer message = new StringBuffer("Data sucessfully transferred:");

			byte[] bytes = event.getData();
			message.append("[");
			for (int i = 0; i < bytes.length; i++) {
				if (i == 0) {
					// Do nothing
				} else {
					message.append(",");
				}

				message.append(bytes[i]);
			}
			message.append("]");

			log.debug(message.toString());
		}
	}

	/**
	 * <p> Gets called when en error occurs wile communicating with the USB device. </p>
	 */
	public void errorEventOccurred(UsbDeviceErrorEvent event) {
		// Only logged, with no change to the controller's state.
		log.error("An error occured:" + event.getUsbException());
	}

	/**
	 * <p> Gets called when the USB device is detached. </p>
	 */
	public void usbDeviceDetached(UsbDeviceEvent event) {
		// Only logged. The controller keeps its device and interface references.
		log.info("The USB device was deattached!");
	}
}
