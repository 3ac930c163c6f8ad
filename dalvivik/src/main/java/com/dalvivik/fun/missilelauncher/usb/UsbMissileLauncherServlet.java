package com.dalvivik.fun.missilelauncher.usb;

import com.dalvivik.logging.Log4jLogger;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.usb.UsbException;

import org.apache.log4j.Logger;

/**
 * Servlet for controlling a USB missile launcher.
 * 
 */
public class UsbMissileLauncherServlet extends HttpServlet {
	
	private static final Logger log = Logger.getLogger(UsbMissileLauncherServlet.class);
	
	/** Default value for max number of commands to run. */
	protected static final int DEFAULT_MAX_COMMANDS = 25;
	
	/** The launch code to know if a launch request is legit or not. Read from servlet config, init parameter 'launchcode'. */
	protected String _launchCode;
	
	/** The maximum number of commands to handle (and run) from a single request. Read from servlet config, init parameter 'maxcommands'. */
	protected int _maxCommands;
	
	/**
	 * {@inheritDoc}
	 * 
	 * Checks if the required init parameter with the launch code is set.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// Read the launch code for the missiles from the config
		_launchCode = config.getInitParameter("launchcode");
		// An empty configured code is rejected too, otherwise a request with an empty 'launchcode'
		// parameter would match it in doGet.
		if (_launchCode == null || "".equals(_launchCode)) {
			log.error("Missing init parameter 'launchcode' with the launch code for the missile launcher.");
			throw new ServletException("Launcher is not correctly configured. See error log for details.");
		}
		
		// Need to check if number of commands allowed per request are defined, or if we need to use default.
		String maxCommandsParam = config.getInitParameter("maxcommands");
		if (maxCommandsParam == null || "".equals(maxCommandsParam)) {
			_maxCommands = DEFAULT_MAX_COMMANDS;
			log.info("Number of max commands allowed per request ('maxcommands') is not set. Using default value ["+_maxCommands+"].");
		} else {
			// Try to parse the int, in case of getting a NumberFormatException we want to default to our properly set default value.
			try {
				// Zero or negative values parse fine and are kept, which makes the loop in doGet
				// run no commands at all.
				_maxCommands = Integer.parseInt(maxCommandsParam);
				log.info("Number of max commands allowed per request ('maxcommands') is set to ["+_maxCommands+"].");
			} catch (NumberFormatException e) {
				_maxCommands = DEFAULT_MAX_COMMANDS;
				log.error("Got NumberFormatException while parsing 'maxcommands' to an int. Value was ["+maxCommandsParam+"]. Using default value ["+_maxCommands+"].");
			}
		}
		log.info("USB Missile Launcher service is up and running.");
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * Validates the launch code and initiates the launcher to perform the requested commands.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String cmdParam = request.getParameter("cmd");
		String launchCodeParam = request.getParameter("launchcode");
		
		// Check if supplied launch code matches config.
		if (launchCodeParam == null || !launchCodeParam.equals(_launchCode)) {
			log.error("Authentication failed for client ["+request.getRemoteAddr()+"]. Command string is ["+cmdParam+"]. Responding with error code ["+HttpServletResponse.SC_FORBIDDEN+"].");
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "Authentication failed. Incident has been logged.");
			response.flushBuffer();
			return;
		}
		
		// Verify parameter.
		if (cmdParam != null && !"".equals(cmdParam)) {
			// The controller is only created once there are commands to run.
			UsbMissileLauncherController controller;
			try {
				// The controller is built per request and only after authentication and a
				// non-empty command string. Any exception here ends the request with 500.
				controller = new UsbMissileLauncherController(false, new Log4jLogger(log));
			} catch (Exception e) {
				// Log error and return 500 to client.
				log.error("Got exception while initializing the USB missile launcher controller. Unable to run command(s). Client is ["+request.getRemoteAddr()+"]. Command string is ["+cmdParam+"]. Responding with error code ["+HttpServletResponse.SC_INTERNAL_SERVER_ERROR+"].");
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Got exception while initializing the USB missile launcher controller. Unable to run command(s).");
				response.flushBuffer();
				return;
			}
			
			// Read each command char by char.
			// Not checking for really illegal/invalid strings since illegal commands are just ignored.
			// An interrupted request thread runs no further commands.
			for (int i = 0; (i < cmdParam.length() && i < _maxCommands && !Thread.currentThread().isInterrupted()); i++) {
				char cmdChar = cmdParam.charAt(i);
				switch (cmdChar) {
				case 'l':
					controller.moveLeft();
					break;
				case 'r':
					controller.moveRight();
					break;
				case 'u':
					controller.moveUp();
					break;
				case 'd':
					controller.moveDown();
					break;
				case 'f':
					controller.fire();
					// Hard-coded wait for 4 seconds after firing.
					try {
						// This blocks the request thread. With the default limit of 25, a string
						// of only 'f' holds it for about 100 seconds. An interrupt is kept and
						// ends the loop.
						Thread.sleep(4000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					break;
				default:
					// Don't break the program, just log and return 200 below.
					log.error("Uknown command ["+cmdChar+"] from client ["+request.getRemoteAddr()+"]. Ignoring and continuing. Complete command string is ["+cmdParam+"].");
					break;
				} // switch (cmdChar) {
			}
			// Clean up controller.
			try {
				// A cleanup failure is only logged. The client still gets 200.
				controller.cleanup();
			} catch (UsbException e) {
				// Log error and still return 200 to client.
				log.error("Got exception while cleaning up after the USB missile launcher controller. Client ["+request.getRemoteAddr()+"]"
						+ ", command string ["+cmdParam+"]. Ignoring exception and returning response code ["+HttpServletResponse.SC_OK+"] to client.", e);
			}
		} else {
			log.error("No commands received from from client ["+request.getRemoteAddr()+"]. Responding with error code ["+HttpServletResponse.SC_BAD_REQUEST+"].");
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No commands received.");
			response.flushBuffer();
			return;
		}
		// Reached only when commands were processed, even if every character was unknown.
		response.setStatus(HttpServletResponse.SC_OK);
		response.flushBuffer();
	}
}
