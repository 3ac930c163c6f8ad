package com.dalvivik.fun.missilelauncher;

/**
 * <p> Interface for controllers for missile launcher.
 * </p>
 */
public interface MissileLauncherController {


	/** <p> The available commands that the controller can execute. </p> */
	int COMMAND_STOP = 0x00;
	/**
	 * Each flag is a distinct bit, so flags can be combined. For example, COMMAND_UP |
	 * COMMAND_LEFT = 0x05 sets both flags in one command.
	 */
	int COMMAND_LEFT = 0x01;
	int COMMAND_RIGHT = 0x02;
	int COMMAND_UP = 0x04;
	int COMMAND_DOWN = 0x08;
	int COMMAND_FIRE = 0x10;


	/**
	 * <p> Executes a command on the given USB missile launcher. </p>
	 *
	 * @param command The command to send to the launcher.
	 * @return {@code true} if the command was successfully executed. Otherwise {@code false}.
	 */
	boolean executeCommand(int command);
}
