/* Stand-in for the host server's logging API: writes to stderr from a threshold severity up. */
package com.sap.tc.logging;

import java.text.MessageFormat;
import java.util.Arrays;

/**
 * A named trace location, normally a class name. Each xxxT call writes
 * "SEVERITY location[ subloc]: message" to stderr when its severity is on; entering, exiting and
 * throwing write at PATH.
 */
public class Location {

	private final String name;

	private Location(String name) {
		this.name = name;
	}

	/**
	 * Each call builds a new Location, while the real logging API gives back the one location kept
	 * for that name.
	 */
	public static Location getLocation(Class<?> aClass) {
		return new Location(aClass.getName());
	}

	public static Location getLocation(String name) {
		return new Location(name);
	}

	/**
	 * Every location here shares the one global threshold, while the real API lets each location
	 * have its own effective severity.
	 */
	public boolean beDebug() {
		return Severity.isOn(Severity.DEBUG);
	}

	public boolean bePath() {
		return Severity.isOn(Severity.PATH);
	}

	public boolean beInfo() {
		return Severity.isOn(Severity.INFO);
	}

	public boolean beWarning() {
		return Severity.isOn(Severity.WARNING);
	}

	public boolean beError() {
		return Severity.isOn(Severity.ERROR);
	}

	public boolean beFatal() {
		return Severity.isOn(Severity.FATAL);
	}

	public void entering() {
		entering(null, null);
	}

	public void entering(String subloc) {
		entering(subloc, null);
	}

	public void entering(Object[] args) {
		entering(null, args);
	}

	public void entering(String subloc, Object[] args) {
		if (bePath()) {
			write(Severity.PATH, subloc, args == null ? "entering" : "entering " + Arrays.deepToString(args), null);
		}
	}

	public void exiting() {
		exiting(null);
	}

	public void exiting(String subloc) {
		write(Severity.PATH, subloc, "exiting", null);
	}

	public void exiting(String subloc, Object result) {
		if (bePath()) {
			String text = result instanceof Object[] ? Arrays.deepToString((Object[]) result) : String.valueOf(result);
			write(Severity.PATH, subloc, "exiting with " + text, null);
		}
	}

	public void throwing(Throwable t) {
		throwing(null, t);
	}

	public void throwing(String subloc, Throwable t) {
		write(Severity.PATH, subloc, "throwing " + t, null);
	}

	public void debugT(String message) {
		write(Severity.DEBUG, null, message, null);
	}

	public void debugT(String subloc, String message) {
		write(Severity.DEBUG, subloc, message, null);
	}

	public void pathT(String message) {
		write(Severity.PATH, null, message, null);
	}

	public void pathT(String subloc, String message) {
		write(Severity.PATH, subloc, message, null);
	}

	public void infoT(String message) {
		write(Severity.INFO, null, message, null);
	}

	public void infoT(String subloc, String message) {
		write(Severity.INFO, subloc, message, null);
	}

	public void warningT(String message) {
		write(Severity.WARNING, null, message, null);
	}

	public void warningT(String subloc, String message) {
		write(Severity.WARNING, subloc, message, null);
	}

	public void errorT(String message) {
		write(Severity.ERROR, null, message, null);
	}

	public void errorT(String subloc, String message) {
		write(Severity.ERROR, subloc, message, null);
	}

	/** The message is a java.text.MessageFormat pattern; one that is not a valid pattern is written as is. */
	public void errorT(String subloc, String message, Object[] args) {
		if (beError()) {
			String text;
			try {
				text = MessageFormat.format(message, args);
			} catch (IllegalArgumentException e) {
				text = message;
			}
			write(Severity.ERROR, subloc, text, null);
		}
	}

	public void logT(int severity, String message) {
		write(severity, null, message, null);
	}

	public void traceThrowableT(int severity, String message, Throwable t) {
		write(severity, null, message, t);
	}

	public void traceThrowableT(int severity, String subloc, String message, Throwable t) {
		write(severity, subloc, message, t);
	}

	private void write(int severity, String subloc, String message, Throwable t) {
		Severity.write(severity, subloc == null ? name : name + " " + subloc, message, t);
	}

	public String toString() {
		return name;
	}
}
