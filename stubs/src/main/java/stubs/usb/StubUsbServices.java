/*
 * Stand-in for the USB missile launcher. No machine here has the device, so this is a small javax.usb
 * implementation of a bus whose root hub has the launcher plugged in. It answers only the members that
 * UsbMissileLauncherController calls and refuses the others. javax.usb.properties beside it names it.
 */
package stubs.usb;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.usb.UsbClaimException;
import javax.usb.UsbConfiguration;
import javax.usb.UsbControlIrp;
import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbDisconnectedException;
import javax.usb.UsbException;
import javax.usb.UsbHub;
import javax.usb.UsbInterface;
import javax.usb.UsbInterfaceDescriptor;
import javax.usb.UsbInterfacePolicy;
import javax.usb.UsbServices;
import javax.usb.event.UsbDeviceDataEvent;
import javax.usb.event.UsbDeviceErrorEvent;
import javax.usb.event.UsbDeviceEvent;
import javax.usb.event.UsbDeviceListener;
import javax.usb.event.UsbServicesListener;
import javax.usb.util.DefaultUsbControlIrp;

/**
 * <p> Stand-in USB services: a root hub with the missile launcher attached. </p>
 */
public class StubUsbServices implements UsbServices {

	/** <p> What the launcher does for each of the flag bytes 1 to 5 of a command packet. </p> */
	private static final String[] MOVES = {"left", "right", "up", "down", "fire"};

	/** <p> The launcher that is plugged in, or {@code null} while it is pulled out. </p> */
	private static Launcher _launcher = new Launcher();

	/** <p> The virtual root hub. </p> */
	private static final UsbHub ROOT_HUB = proxy(UsbHub.class, (method, args) -> {
		switch (method) {
		case "isUsbHub":
			return true;
		case "getUsbDeviceDescriptor":
			return deviceDescriptor((short)0x1d6b, (short)0x0002);
		case "getAttachedUsbDevices":
			Launcher launcher = _launcher;
			return (launcher == null) ? List.of() : List.of(launcher._device);
		default:
			throw refused(method);
		}
	});

	public UsbHub getRootUsbHub() { return ROOT_HUB; }

	public void addUsbServicesListener(UsbServicesListener listener) { throw refused("addUsbServicesListener"); }

	public void removeUsbServicesListener(UsbServicesListener listener) { throw refused("removeUsbServicesListener"); }

	public String getApiVersion() { throw refused("getApiVersion"); }

	public String getImpVersion() { throw refused("getImpVersion"); }

	public String getImpDescription() { throw refused("getImpDescription"); }

	/**
	 * <p> Pulls the launcher out: its listeners are told, the hub no longer has it, and submits to it throw
	 * {@link UsbDisconnectedException}. </p>
	 */
	public static synchronized void pullOut() {
		Launcher launcher = _launcher;
		if (launcher != null) {
			_launcher = null;
			launcher._pluggedIn = false;
			for (UsbDeviceListener listener : launcher._listeners) {
				listener.usbDeviceDetached(new UsbDeviceEvent(launcher._device));
			}
		}
	}

	/**
	 * <p> Plugs a launcher back in: a new device, with no listeners and its interface not claimed. </p>
	 */
	public static synchronized void plugIn() {
		if (_launcher == null) {
			_launcher = new Launcher();
		}
	}

	/** <p> What a stand-in object answers for the method of the given name and arguments. </p> */
	private interface Answer {
		Object answer(String method, Object[] args) throws Exception;
	}

	/**
	 * <p> Creates an object of the given javax.usb interface that answers through the given answer. </p>
	 */
	private static <T> T proxy(Class<T> type, Answer answer) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (self, method, args) -> {
			switch (method.getName()) {
			case "equals":
				return self == args[0];
			case "hashCode":
				return System.identityHashCode(self);
			case "toString":
				return "stand-in " + type.getSimpleName();
			default:
				return answer.answer(method.getName(), args);
			}
		}));
	}

	private static UnsupportedOperationException refused(String method) {
		return new UnsupportedOperationException("The launcher stand-in does not answer " + method + ".");
	}

	private static UsbDeviceDescriptor deviceDescriptor(short vendorId, short productId) {
		return proxy(UsbDeviceDescriptor.class, (method, args) -> {
			switch (method) {
			case "idVendor":
				return vendorId;
			case "idProduct":
				return productId;
			default:
				throw refused(method);
			}
		});
	}

	/**
	 * <p> The launcher: vendor 0x1130, product 0x0202, configured, with one HID interface. </p>
	 */
	private static class Launcher {

		protected final List<UsbDeviceListener> _listeners = new CopyOnWriteArrayList<UsbDeviceListener>();

		protected volatile boolean _pluggedIn = true;

		protected boolean _claimed;

		protected final UsbDevice _device = proxy(UsbDevice.class, this::device);

		protected final UsbInterface _interface = proxy(UsbInterface.class, this::hidInterface);

		protected final UsbConfiguration _configuration = proxy(UsbConfiguration.class, (method, args) -> {
			if ("getUsbInterfaces".equals(method)) {
				return List.of(_interface);
			}
			throw refused(method);
		});

		protected final UsbInterfaceDescriptor _interfaceDescriptor = proxy(UsbInterfaceDescriptor.class,
				(method, args) -> {
					if ("bInterfaceClass".equals(method)) {
						return (byte)0x03;
					}
					throw refused(method);
				});

		private Object device(String method, Object[] args) throws UsbException {
			switch (method) {
			case "isUsbHub":
				return false;
			case "getUsbDeviceDescriptor":
				return deviceDescriptor((short)0x1130, (short)0x0202);
			case "isConfigured":
				return true;
			case "getActiveUsbConfiguration":
				return _configuration;
			case "addUsbDeviceListener":
				_listeners.add((UsbDeviceListener)args[0]);
				return null;
			case "createUsbControlIrp":
				return new DefaultUsbControlIrp((Byte)args[0], (Byte)args[1], (Short)args[2], (Short)args[3]);
			case "syncSubmit":
				if (args[0] instanceof UsbControlIrp) {
					submit((UsbControlIrp)args[0]);
					return null;
				}
				// Fall through: a list of irps is not answered.
			default:
				throw refused(method);
			}
		}

		private synchronized Object hidInterface(String method, Object[] args) throws UsbException {
			switch (method) {
			case "claim":
				if (args == null) {
					throw refused("claim()");
				}
				checkPluggedIn();
				if (_claimed && !((UsbInterfacePolicy)args[0]).forceClaim(_interface)) {
					throw new UsbClaimException("The interface is already claimed.");
				}
				_claimed = true;
				System.out.println("stand-in: HID interface claimed");
				return null;
			case "release":
				checkPluggedIn();
				if (!_claimed) {
					throw new UsbClaimException("The interface is not claimed.");
				}
				_claimed = false;
				System.out.println("stand-in: HID interface released");
				return null;
			case "isClaimed":
				return _claimed;
			case "getUsbInterfaceDescriptor":
				return _interfaceDescriptor;
			default:
				throw refused(method);
			}
		}

		/**
		 * <p> Does the launcher's part of a control transfer: takes an 8-byte "USBC" init packet, carries out a
		 * 64-byte command packet and prints what it does, and fails on any other packet. </p>
		 */
		private synchronized void submit(UsbControlIrp irp) throws UsbException {
			checkPluggedIn();
			byte[] packet = Arrays.copyOfRange(irp.getData(), irp.getOffset(), irp.getOffset() + irp.getLength());
			if (packet.length == 64) {
				List<String> moves = new ArrayList<String>();
				for (int i = 0; i < MOVES.length; i++) {
					if (packet[i + 1] != 0) {
						moves.add(MOVES[i]);
					}
				}
				System.out.println("launcher: " + (moves.isEmpty() ? "stop" : String.join(" ", moves)));
			} else if ((packet.length != 8) || !"USBC".equals(new String(packet, 0, 4, StandardCharsets.US_ASCII))) {
				irp.setUsbException(new UsbException("The launcher does not take this packet of " + packet.length
													 + " bytes."));
				irp.complete();
				for (UsbDeviceListener listener : _listeners) {
					listener.errorEventOccurred(new UsbDeviceErrorEvent(_device, irp));
				}
				throw irp.getUsbException();
			}
			irp.setActualLength(packet.length);
			irp.complete();
			for (UsbDeviceListener listener : _listeners) {
				listener.dataEventOccurred(new UsbDeviceDataEvent(_device, irp));
			}
		}

		private void checkPluggedIn() {
			if (!_pluggedIn) {
				throw new UsbDisconnectedException("The launcher has been pulled out.");
			}
		}
	}
}
