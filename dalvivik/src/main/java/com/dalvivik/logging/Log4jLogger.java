package com.dalvivik.logging;

/**
 * Implementation of the generic logger using Log4J under the hood.
 * 
 */
public class Log4jLogger implements Logger {
	
	/** The Log4j logger we use to do all the work. */
	protected org.apache.log4j.Logger _log4jLogger;
	
	/**
	 * Default constructor.
	 * 
	 * @param log Takes a Log4j logger as argument for all logging operations.
	 */
	public Log4jLogger(org.apache.log4j.Logger log) {
		// No null check is made, so a null logger fails only on the first logging call.
		_log4jLogger = log;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void debug(String message) {
		_log4jLogger.debug(message);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void error(String message) {
		_log4jLogger.error(message);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void error(String message, Exception exception) {
		_log4jLogger.error(message, exception);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void info(String message) {
		_log4jLogger.info(message);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isDebugEnabled() {
		// Lets callers skip building costly debug messages when debug is off.
		return _log4jLogger.isDebugEnabled();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void warn(String message) {
		_log4jLogger.warn(message);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void warn(String message, Exception exception) {
		_log4jLogger.warn(message, exception);
	}
}
