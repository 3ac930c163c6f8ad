package com.dalvivik.fun.missilelauncher.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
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
		assertThrows(ServletException.class, () -> servlet(null, null));
		assertEquals(UsbMissileLauncherServlet.DEFAULT_MAX_COMMANDS, servlet("secret", "many")._maxCommands);
	}

	@Test
	public void wrongCodeIsForbiddenAndMissingCommandsAreBadRequest() throws Exception {
		verify(get("wrong", "u", null)).sendError(HttpServletResponse.SC_FORBIDDEN,
				"Authentication failed. Incident has been logged.");
		verify(get("secret", null, null)).sendError(HttpServletResponse.SC_BAD_REQUEST, "No commands received.");
	}

	@Test
	public void commandsReachTheLauncherInOrderUpToMaxCommands() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		HttpServletResponse response;
		try {
			response = get("secret", "uxdl", "3");
		} finally {
			System.setOut(out);
		}

		verify(response).setStatus(HttpServletResponse.SC_OK);
		verify(response, never()).sendError(anyInt(), anyString());
		List<String> moves = new ArrayList<String>();
		for (String line : printed.toString().split("\\R")) {
			if (line.startsWith("launcher: ")) {
				moves.add(line.substring("launcher: ".length()));
			}
		}
		assertEquals(List.of("up", "stop", "down", "stop"), moves);
	}

	@Test
	public void pulledOutLauncherIsAnInternalError() throws Exception {
		StubUsbServices.pullOut();
		try {
			verify(get("secret", "u", null)).sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Got exception while initializing the USB missile launcher controller. Unable to run command(s).");
		} finally {
			StubUsbServices.plugIn();
		}
	}
}
