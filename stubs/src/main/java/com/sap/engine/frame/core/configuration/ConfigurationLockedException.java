/* Stand-in for the host server's configuration store: in memory, only the members this project calls. */
package com.sap.engine.frame.core.configuration;

/** A configuration locked by another handler; this store takes no locks, so it is never thrown. */
public class ConfigurationLockedException extends ConfigurationException {

	public ConfigurationLockedException(String message) {
		super(message);
	}
}
