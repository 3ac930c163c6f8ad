/*
 * Checks SystemOutLogger through captured System.out: with debug off, debug writes nothing at all
 * and isDebugEnabled is false; with debug on, the message is printed.
 */
package com.dalvivik.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LoggerTest {

	@Test
	public void systemOutLoggerPrintsDebugOnlyWhenEnabled() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Logger quiet = new Logger.SystemOutLogger(false);
			quiet.debug("hidden");
			assertFalse(quiet.isDebugEnabled());
			assertEquals("", printed.toString());

			Logger verbose = new Logger.SystemOutLogger(true);
			verbose.debug("shown");
			assertTrue(verbose.isDebugEnabled());
			assertTrue(printed.toString().contains("shown"));
		} finally {
			// Restored in finally so that a failed assertion does not leave System.out captured.
			System.setOut(out);
		}
	}
}
