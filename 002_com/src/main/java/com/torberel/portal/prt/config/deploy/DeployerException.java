/*
 * Checked exception that pairs a message with the throwable that caused it.
 */
package com.torberel.portal.prt.config.deploy;

public class DeployerException extends Exception {

	private static final long serialVersionUID = 6270001163179119821L;

	/**
	 * Package-private, so only classes in this package can create one.
	 */
	DeployerException(String message, Throwable cause){
		super(message,cause);
	}
}
