/* Stand-in for the host server's configuration store: in memory, only the members this project calls. */
package com.sap.engine.frame.core.configuration;

/** Any failure of the configuration store. */
public class ConfigurationException extends Exception {

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(Throwable cause) {
		super(cause);
	}
}
