/*
 * Signals that a lock configuration names a lock that already exists, and only passes its
 * arguments on to the LockConfigException constructors.
 */
package com.torberel.config.fwk;

/**
 * Thrown whenever a lock configuration refers to an existing lock.
 * 
 * 
 */

public class AlreadyExistLockConfigException extends LockConfigException {
	private static final long serialVersionUID = -8757500718202185642L;

	/**
	 * The casts select the superclass constructor taking a String id and an Object array, leaving
	 * both the id and the parameters null.
	 */
	public AlreadyExistLockConfigException(String message) {
		super((String) null, message, (Object[]) null);
	}

	public AlreadyExistLockConfigException(String message, Exception innerException) {
		super(message, innerException);
	}

	public AlreadyExistLockConfigException(String id, String message, String[] messageParameters) {
		super(id, message, messageParameters);
	}

	public AlreadyExistLockConfigException(String id, String message, Object[] messageParameters) {
		super(id, message, messageParameters);
	}

}
