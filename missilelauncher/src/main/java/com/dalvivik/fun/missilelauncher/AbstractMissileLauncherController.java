package com.dalvivik.fun.missilelauncher;

/**
 * <p> Abstract base class for implementations of the missile launcher controller interface. </p>.
 */
public abstract class AbstractMissileLauncherController implements MissileLauncherController {

	/**
	 * Each method sends exactly one flag, and the boolean from executeCommand is returned
	 * unchanged.
	 */
	public boolean moveLeft() { return executeCommand(COMMAND_LEFT); }

	public boolean moveRight() { return executeCommand(COMMAND_RIGHT); }

	public boolean moveDown() { return executeCommand(COMMAND_DOWN); }

	public boolean moveUp() { return executeCommand(COMMAND_UP); }

	public boolean fire() { return executeCommand(COMMAND_FIRE); }

	/**
	 * COMMAND_STOP is 0, so no direction or fire flag is set.
	 */
	public boolean stop() { return executeCommand(COMMAND_STOP); }
}
