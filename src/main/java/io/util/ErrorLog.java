package io.util;

/**
 * Utility class for handling throwable logging.
 */
public abstract class ErrorLog {
	private static boolean debugEnabled = true;

	/**
	 * Logs the given throwable if debugging is enabled.
	 *
	 * @param throwable the throwable to log
	 */
	public static void logError(Throwable throwable) {
		// Null throwables are ignored rather than throwing.
		if (debugEnabled && throwable != null) {
			throwable.printStackTrace();
		}
	}
}
