/* Stand-in for the host server's configuration store: in memory, only the members this project calls. */
package com.sap.engine.frame.core.configuration;

/** A stored stream that cannot be read; never thrown by this in-memory store. */
public class InvalidPersistentDataStreamException extends ConfigurationException {

	public InvalidPersistentDataStreamException(String message) {
		super(message);
	}
}
