/* Stand-in for the host server's logging API: writes to stderr from a threshold severity up. */
package com.sap.tc.logging;

/**
 * A named log category. infoT writes "INFO category location: message" when INFO is on.
 */
public class Category {

	public static final Category SYS_SERVER = new Category("/System/Server");
	public static final Category APPS_COMMON_CONFIGURATION = new Category("/Applications/Common/Configuration");

	private final String name;

	private Category(String name) {
		this.name = name;
	}

	public boolean beInfo() {
		return Severity.isOn(Severity.INFO);
	}

	public void infoT(Location location, String message) {
		Severity.write(Severity.INFO, name + " " + location, message, null);
	}
}
