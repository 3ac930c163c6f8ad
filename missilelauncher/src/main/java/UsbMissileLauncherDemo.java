/*
 * Command-line entry point that turns each argument into one call on the USB launcher controller.
 * Arguments are checked first: none prints usage and exits, more than 20 exits, and "demo" as the
 * first argument swaps in a fixed sequence. The controller is built once, which claims the
 * device's interface, then runs every command in order, and cleanup releases the interface at the
 * end. A failure in construction or cleanup is rethrown unchecked, ending the program.
 */
import com.dalvivik.fun.missilelauncher.usb.UsbMissileLauncherController;
import com.dalvivik.logging.Logger;

import javax.usb.UsbException;

/**
 * <p> Test application for the missile launcher controller. </p>.
 */
public class UsbMissileLauncherDemo {

	/**
	 * Used when the first argument is "demo": up, left twice, fire, down twice, right, fire, with
	 * a reload pause after each fire.
	 */
	protected static final String[] ARGUMENTS_DEMO = {"u", "l", "l", "f", "d", "d", "r", "f"};

	public static void main(String[] args) {

		// Sanity checking. Validate and transform command line arguments.
		if ((args == null) || (args.length == 0)) {
			System.out.println("");
			System.out.println("Usage: UsbMissileLauncherTest [command(s)]");
			System.out.println("");
			System.out.println("Commands:");
			System.out.println("demo                                 Does demo movements. Argument can only be used as");
			System.out.println("                                       first argument, and all other arguments will be");
			System.out.println("                                       ignored.");
			System.out.println("u                                    move up");
			System.out.println("d                                    move down");
			System.out.println("l                                    move left");
			System.out.println("r                                    move right");
			System.out.println("f                                    fire missile");
			System.out.println("");
			System.out.println("Examples:");
			System.out.println("UsbMissileLauncherTest demo          Does demo movements.");
			System.out.println("UsbMissileLauncherTest f             Fires a missile.");
			System.out.println("UsbMissileLauncherTest u d d l l f   Moves up, down, down, left, left, and fires.");
			System.out.println("");
			System.exit(0);
		} else if (args.length > 20) {
			System.out.println("No more than 20 commands please.. :)");
			System.exit(0);
		} else if ("demo".equals(args[0])) {
			args = ARGUMENTS_DEMO;
		}

		// Constructing the controller
		UsbMissileLauncherController usbMissileLauncherController = null;
		try {
			// false keeps the constructor from sending its own up, left, down and right moves
			// before the listed commands.
			boolean shouldDoDemoMovements = false;
			usbMissileLauncherController = new UsbMissileLauncherController(
					shouldDoDemoMovements, new Logger.SystemOutLogger(true));
		} catch (Exception e) {
			throw new RuntimeException("Got exception while initializing the USB missile launcher controller. "
					+ "Unable to run test application.", e);
		}

		// Move missile launcher depending on the commands passed on the command line arguments.
		for (int i = 0; i < args.length; i++) {

			// Sanity checking. Stop at the first missing command.
			if (args[i] == null) {
				// A null entry ends the loop, so later commands are skipped, but cleanup still
				// runs.
				break;
			}

			// Sending command
			if ("u".equals(args[i])) {
				// The boolean result (false if sending failed) is ignored, so the loop goes on to
				// the next command.
				usbMissileLauncherController.moveUp();
			} else if ("d".equals(args[i])) {
				usbMissileLauncherController.moveDown();
			} else if ("l".equals(args[i])) {
				usbMissileLauncherController.moveLeft();
			} else if ("r".equals(args[i])) {
				usbMissileLauncherController.moveRight();
			} else if ("f".equals(args[i])) {
				usbMissileLauncherController.fire();
				// An interrupt cuts the 4-second pause short and restores the thread's interrupt
				// flag.
				try {
					// Wait for reload!
					Thread.sleep(4000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			} else {
				// Matching is exact and case-sensitive, so "U" or "up" ends up here.
				System.out.println("Uknown command [" + args[i] + "]. Ignoring and continuing.");
			}
		}

		// Cleaning up
		try {
			usbMissileLauncherController.cleanup();
		} catch (UsbException e) {
			throw new RuntimeException("Got exception while cleaning up after the USB missile launcher controller.", e);
		}
	}
}
