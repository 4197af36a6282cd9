/* Stand-in for the host server's configuration store: in memory, only the members this project calls. */
package com.sap.engine.frame.core.configuration;

/** A path, file, entry or property that does not exist. */
public class NameNotFoundException extends ConfigurationException {

	public NameNotFoundException(String message) {
		super(message);
	}
}
