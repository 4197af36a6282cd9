/*
 * Reports that the configuration store cannot be reached, with constructors that forward a
 * message, an id, message parameters and a cause to ConfigException.
 */
package com.torberel.config.fwk;

/**
 * thrown when the configuration store is unreachable.
 * 
 * 
 */
public class CannotAccessConfigException extends ConfigException {
	private static final long serialVersionUID = 5259810305444415274L;

	public CannotAccessConfigException(String message) {
		super(message);
	}

	public CannotAccessConfigException(String message, Exception innerException) {
		super(message, innerException);
	}

	public CannotAccessConfigException(String id, String message, Object[] messageParameters) {
		super(id, message, messageParameters);
	}

	/**
	 * The only constructor that carries an id, message parameters and an inner exception together.
	 */
	public CannotAccessConfigException(String id, String message, Object[] messageParameters, Exception innerExceptions) {
		super(id, message, messageParameters, innerExceptions);
	}

}
