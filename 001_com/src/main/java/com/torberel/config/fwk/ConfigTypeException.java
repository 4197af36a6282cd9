/*
 * A distinct ConfigException type whose three constructors pass straight to the parent; the
 * message-only form uses a null id, so its text comes from the generic error001 bundle entry with
 * the message as {0}.
 */
package com.torberel.config.fwk;

/**
 * Exception thrown when errors when manipulaitng a ConfigType object
 */
public class ConfigTypeException extends ConfigException {

	private static final long serialVersionUID = -6904939972801507573L;

	public ConfigTypeException(String message) {
		super(null, message, null);
	}

	public ConfigTypeException(String message, Exception innerException) {
		super(message, innerException);
	}

	public ConfigTypeException(String id, String message, String[] messageParameters) {
		super(id, message, messageParameters);
	}


}
