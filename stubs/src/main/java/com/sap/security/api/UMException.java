/* Stand-in for the host server's user management API: a user management failure. */
package com.sap.security.api;

public class UMException extends Exception {

	public UMException(String message) {
		super(message);
	}

	public UMException(Throwable cause) {
		super(cause);
	}
}
