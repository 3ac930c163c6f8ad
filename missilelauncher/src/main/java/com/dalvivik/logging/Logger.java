package com.dalvivik.logging;

/**
 * <p> Generic logger, so that the missile launcher code does not depend on any logging framework. </p>
 */
public interface Logger {

	/**
	 * <p> Logger that discards all log output. Debug is never enabled. </p>
	 */
	Logger LOGGER_IGNORE = new Logger() {
		public void debug(String message) { }

		public void info(String message) { }

		public void warn(String message) { }

		public void warn(String message, Exception exception) { }

		public void error(String message) { }

		public void error(String message, Exception exception) { }

		public boolean isDebugEnabled() { return false; }
	};


	/**
	 * <p> Logs a debug message. </p>
	 *
	 * @param message The message to log.
	 */
	void debug(String message);

	/**
	 * <p> Logs an info message. </p>
	 *
	 * @param message The message to log.
	 */
	void info(String message);

	/**
	 * <p> Logs a warning message. </p>
	 *
	 * @param message The message to log.
	 */
	void warn(String message);

	/**
	 * <p> Logs a warning message together with the exception that caused it. </p>
	 *
	 * @param message The message to log.
	 * @param exception The exception to log.
	 */
	void warn(String message, Exception exception);

	/**
	 * <p> Logs an error message. </p>
	 *
	 * @param message The message to log.
	 */
	void error(String message);

	/**
	 * <p> Logs an error message together with the exception that caused it. </p>
	 *
	 * @param message The message to log.
	 * @param exception The exception to log.
	 */
	void error(String message, Exception exception);

	/**
	 * <p> Tells if debug messages are logged, so that callers can skip building them when they are not. </p>
	 *
	 * @return {@code true} if debug messages are logged. Otherwise {@code false}.
	 */
	boolean isDebugEnabled();


	/**
	 * <p> Logger that writes to {@code System.out}. </p>
	 */
	class SystemOutLogger implements Logger {

		/** <p> If debug messages are written or not. </p> */
		protected boolean _debugEnabled;

		/**
		 * <p> Constructs a logger writing to {@code System.out}. </p>
		 *
		 * @param debugEnabled If {@code true} then debug messages are written too.
		 */
		public SystemOutLogger(boolean debugEnabled) {
			_debugEnabled = debugEnabled;
		}

		public void debug(String message) {
			if (_debugEnabled) {
				log("DEBUG", message, null);
			}
		}

		public void info(String message) { log("INFO", message, null); }

		public void warn(String message) { log("WARN", message, null); }

		public void warn(String message, Exception exception) { log("WARN", message, exception); }

		public void error(String message) { log("ERROR", message, null); }

		public void error(String message, Exception exception) { log("ERROR", message, exception); }

		public boolean isDebugEnabled() { return _debugEnabled; }

		/**
		 * <p> Writes the message with its level, and the exception if there is one. </p>
		 */
		protected void log(String level, String message, Exception exception) {
			System.out.println(level + " " + message);
			if (exception != null) {
				exception.printStackTrace(System.out);
			}
		}
	}
}
