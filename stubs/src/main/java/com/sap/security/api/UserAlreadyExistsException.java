/* Stand-in for the host server's user management API: the user to create exists already. */
package com.sap.security.api;

public class UserAlreadyExistsException extends UMException {

	public UserAlreadyExistsException(String message) {
		super(message);
	}
}
