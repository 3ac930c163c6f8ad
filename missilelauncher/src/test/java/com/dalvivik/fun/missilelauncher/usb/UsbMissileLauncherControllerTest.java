/*
 * Checks the packets that UsbMissileLauncherController sends by overriding its dataEventOccurred,
 * which StubUsbServices calls once for each packet the launcher accepts. The tests expect each
 * move as two groups of three packets: init A, init B and the command, then init A, init B and an
 * all-zero stop packet.
 */
package com.dalvivik.fun.missilelauncher.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dalvivik.logging.Logger;

import java.util.ArrayList;
import java.util.List;

import javax.usb.UsbException;
import javax.usb.event.UsbDeviceDataEvent;

import org.junit.Test;

import stubs.usb.StubUsbServices;

public class UsbMissileLauncherControllerTest {

	/** The packets that reached the launcher, as told to the controller by its data events. */
	private final List<byte[]> _packets = new ArrayList<byte[]>();

	private UsbMissileLauncherController recordingController(boolean doDemoMovements) throws UsbException {
		return new UsbMissileLauncherController(doDemoMovements, Logger.LOGGER_IGNORE) {
			@Override
			public void dataEventOccurred(UsbDeviceDataEvent event) {
				_packets.add(event.getData());
			}
		};
	}

	/**
	 * Builds the expected 64-byte command packet: the stub reads flag bytes 1 to 5 as left, right,
	 * up, down and fire, so commandPacket(3, 5) means up with fire; bytes 6 and 7 are always 0x08.
	 */
	private static byte[] commandPacket(int... flagBytes) {
		byte[] packet = new byte[64];
		for (int flagByte : flagBytes) {
			packet[flagByte] = 1;
		}
		packet[6] = 0x08;
		packet[7] = 0x08;
		return packet;
	}

	@Test
	public void commandIsSentBetweenInitPacketsWithCombinedFlags() throws Exception {
		UsbMissileLauncherController controller = recordingController(false);

		assertTrue(controller.executeCommand(UsbMissileLauncherController.COMMAND_UP
											 | UsbMissileLauncherController.COMMAND_FIRE));
		controller.cleanup();

		assertEquals(6, _packets.size());
		assertArrayEquals(UsbMissileLauncherController.PACKET_INIT_A, _packets.get(0));
		assertArrayEquals(UsbMissileLauncherController.PACKET_INIT_B, _packets.get(1));
		assertArrayEquals(commandPacket(3, 5), _packets.get(2));
		assertArrayEquals(UsbMissileLauncherController.PACKET_INIT_A, _packets.get(3));
		assertArrayEquals(UsbMissileLauncherController.PACKET_INIT_B, _packets.get(4));
		assertArrayEquals(new byte[64], _packets.get(5));
	}

	@Test
	public void interruptIsPassedOnAndTheStopPacketStillSent() throws Exception {
		UsbMissileLauncherController controller = recordingController(false);

		// The interrupt is set beforehand, yet moveLeft must still return true, the flag must
		// still be set afterwards, and the sixth packet must still be the stop.
		Thread.currentThread().interrupt();
		assertTrue(controller.moveLeft());
		assertTrue(Thread.interrupted());
		controller.cleanup();

		assertEquals(6, _packets.size());
		assertArrayEquals(new byte[64], _packets.get(5));
	}

	@Test
	public void demoMovementsAreUpLeftDownRightWithoutFire() throws Exception {
		recordingController(true).cleanup();

		// Four demo moves of six packets each give 24, and each command packet sits at index 2 of
		// its group: up, left, down, right.
		assertEquals(24, _packets.size());
		assertArrayEquals(commandPacket(3), _packets.get(2));
		assertArrayEquals(commandPacket(1), _packets.get(8));
		assertArrayEquals(commandPacket(4), _packets.get(14));
		assertArrayEquals(commandPacket(2), _packets.get(20));
	}

	@Test
	public void pulledOutLauncherIsNotFoundAndTakesNoCommand() throws Exception {
		UsbMissileLauncherController controller = recordingController(false);
		// The first controller was built while the launcher was plugged in, so its moveLeft now
		// returns false, while a new controller finds no launcher on the hub and throws.
		StubUsbServices.pullOut();
		try {
			assertFalse(controller.moveLeft());
			assertThrows(UsbMissileLauncherNotFoundException.class, () -> recordingController(false));
		} finally {
			StubUsbServices.plugIn();
		}
	}
}
