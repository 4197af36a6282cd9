/* Stand-in for the host server's logging API: writes to stderr from a threshold severity up. */
package com.sap.tc.logging;

/**
 * Severity levels. The threshold is the system property "log.severity", read once: a level name
 * (DEBUG, PATH, INFO, WARNING, ERROR, FATAL) or a number; anything else means WARNING.
 */
public class Severity {

	public static final int DEBUG = 100;
	public static final int PATH = 200;
	public static final int INFO = 300;
	public static final int WARNING = 400;
	public static final int ERROR = 500;
	public static final int FATAL = 600;

	private static final String[] NAMES = { "DEBUG", "PATH", "INFO", "WARNING", "ERROR", "FATAL" };
	private static final int THRESHOLD = threshold(System.getProperty("log.severity"));

	private Severity() {
	}

	private static int threshold(String value) {
		if (value == null) {
			return WARNING;
		}
		value = value.trim();
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i].equalsIgnoreCase(value)) {
				return (i + 1) * 100;
			}
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return WARNING;
		}
	}

	static boolean isOn(int severity) {
		return severity >= THRESHOLD;
	}

	/** Writes "SEVERITY where: message" and the stack trace of t, if any, when severity is on. */
	static void write(int severity, String where, String message, Throwable t) {
		if (!isOn(severity)) {
			return;
		}
		boolean named = severity % 100 == 0 && severity >= DEBUG && severity <= FATAL;
		String name = named ? NAMES[severity / 100 - 1] : String.valueOf(severity);
		synchronized (System.err) {
			System.err.println(name + " " + where + ": " + message);
			if (t != null) {
				t.printStackTrace(System.err);
			}
		}
	}
}
