/*
 * Runs UsbMissileLauncherDemo.main with three command arguments while capturing System.out, then
 * checks the launcher lines printed by StubUsbServices and the notice for the unknown command.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class UsbMissileLauncherDemoTest {

	@Test
	public void commandsReachTheLauncherInOrderAndUnknownOnesAreSkipped() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			UsbMissileLauncherDemo.main(new String[] {"u", "x", "l"});
		} finally {
			// Restores System.out before the asserts, so that a failure is reported on the real
			// output.
			System.setOut(out);
		}

		List<String> moves = new ArrayList<String>();
		for (String line : printed.toString().split("\\R")) {
			if (line.startsWith("launcher: ")) {
				moves.add(line.substring("launcher: ".length()));
			}
		}
		assertEquals(List.of("up", "stop", "left", "stop"), moves);
		assertTrue(printed.toString().contains("Uknown command [x]"));
	}
}
