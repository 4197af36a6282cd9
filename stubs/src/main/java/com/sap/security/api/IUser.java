/* Stand-in for the host server's user management API: a user as the code reads it. */
package com.sap.security.api;

public interface IUser {

	String getUniqueName();

	String getDisplayName();
}
