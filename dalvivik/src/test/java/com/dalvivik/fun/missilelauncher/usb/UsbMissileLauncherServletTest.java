/*
 * Tests UsbMissileLauncherServlet with mocked config, request and response, reaching the launcher
 * through StubUsbServices, which prints a "launcher: " line for each 64-byte command packet. Each
 * test builds its own servlet and reads its results from the response or from the captured output.
 * A pulled-out launcher stays pulled out in the shared static stub until it is plugged back in.
 */
package com.dalvivik.fun.missilelauncher.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.usb.StubUsbServices;

public class UsbMissileLauncherServletTest {

	private static UsbMissileLauncherServlet servlet(String launchCode, String maxCommands) throws ServletException {
		ServletConfig config = mock(ServletConfig.class);
		when(config.getInitParameter("launchcode")).thenReturn(launchCode);
		when(config.getInitParameter("maxcommands")).thenReturn(maxCommands);
		UsbMissileLauncherServlet servlet = new UsbMissileLauncherServlet();
		servlet.init(config);
		return servlet;
	}

	/**
	 * Configures a fresh servlet with launch code "secret" on every call, so only "secret" as
	 * launchCode authenticates; a null maxCommands leaves that init parameter unset.
	 */
	private static HttpServletResponse get(String launchCode, String cmd, String maxCommands) throws Exception {
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getParameter("launchcode")).thenReturn(launchCode);
		when(request.getParameter("cmd")).thenReturn(cmd);
		HttpServletResponse response = mock(HttpServletResponse.class);
		servlet("secret", maxCommands).doGet(request, response);
		return response;
	}

	@Test
	public void initNeedsLaunchCodeAndFallsBackToDefaultMaxCommands() throws Exception {
		// A null launch code must fail init, while a maxcommands value that is not a number, here
		// "many", falls back to the default instead of failing.
		assertThrows(ServletException.class, () -> servlet(null, null));
		assertEquals(UsbMissileLauncherServlet.DEFAULT_MAX_COMMANDS, servlet("secret", "many")._maxCommands);
	}

	@Test
	public void wrongCodeIsForbiddenAndMissingCommandsAreBadRequest() throws Exception {
		verify(get("wrong", "u", null)).sendError(HttpServletResponse.SC_FORBIDDEN,
				"Authentication failed. Incident has been logged.");
		verify(get("secret", null, null)).sendError(HttpServletResponse.SC_BAD_REQUEST, "No commands received.");
	}

	private final PrintStream _out = System.out;

	/** What the stand-in launcher printed during the test. */
	private final ByteArrayOutputStream _printed = new ByteArrayOutputStream();

	@Before
	public void capturePrinted() {
		System.setOut(new PrintStream(_printed, true));
	}

	@After
	public void restorePrinted() {
		System.setOut(_out);
	}

	/** Returns the moves that reached the launcher so far. */
	private List<String> moves() {
		List<String> moves = new ArrayList<String>();
		// \\R matches any line break, so the captured lines split the same whatever separator
		// println writes.
		for (String line : _printed.toString().split("\\R")) {
			if (line.startsWith("launcher: ")) {
				moves.add(line.substring("launcher: ".length()));
			}
		}
		return moves;
	}

	@Test
	public void commandsReachTheLauncherInOrderUpToMaxCommands() throws Exception {
		// Worked example: with a limit of 3 the test expects only u, x and d to be taken, x to
		// make no move and l to fall past the limit; each move is followed by the "stop" the
		// launcher prints for an all-zero packet.
		HttpServletResponse response = get("secret", "uxdl", "3");

		verify(response).setStatus(HttpServletResponse.SC_OK);
		verify(response, never()).sendError(anyInt(), anyString());
		assertEquals(List.of("up", "stop", "down", "stop"), moves());
	}

	@Test
	public void interruptDuringTheWaitAfterFireEndsTheCommands() throws Exception {
		Thread requestThread = Thread.currentThread();
		// Waits 1500 ms and then interrupts the request thread, timed to land while the servlet
		// waits after fire; if it is itself interrupted first, it gives up without interrupting.
		Thread interrupter = new Thread(() -> {
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				return;
			}
			requestThread.interrupt();
		});
		interrupter.start();

		get("secret", "fu", null);
		assertEquals(List.of("fire", "stop"), moves());
		// Checks that the servlet left the interrupt flag set, and clears it so it does not leak
		// into later tests on this thread.
		assertTrue(Thread.interrupted());
	}

	@Test
	public void pulledOutLauncherIsAnInternalError() throws Exception {
		StubUsbServices.pullOut();
		try {
			verify(get("secret", "u", null)).sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Got exception while initializing the USB missile launcher controller. Unable to run command(s).");
		} finally {
			// Plugs the launcher back in even on failure, because the pulled-out state is static
			// in StubUsbServices and every later test would see it.
			StubUsbServices.plugIn();
		}
	}
}
