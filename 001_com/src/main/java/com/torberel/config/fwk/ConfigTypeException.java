package com.torberel.config.fwk;

/**
 * Exception thrown when errors when manipulaitng a ConfigType object
 */
public class ConfigTypeException extends com.torberel.config.fwk.ConfigException {

	private static final long serialVersionUID = -6904939972801507573L;

	public ConfigTypeException(java.lang.String message) {
		// With a null id, the text comes from the generic error001 entry, with message as its
		// parameter.
		super(null, message, null);
	}

	public ConfigTypeException(java.lang.String message, java.lang.Exception innerException) {
		// This path keeps the plain message instead of the generic entry.
		super(message, innerException);
	}

	public ConfigTypeException(java.lang.String id, java.lang.String message, java.lang.String[] messageParameters) {
		super(id, message, messageParameters);
	}


}
