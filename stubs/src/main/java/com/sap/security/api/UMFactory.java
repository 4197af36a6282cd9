/* Stand-in for the host server's user management API: hands out the one in-memory service user factory. */
package com.sap.security.api;

public class UMFactory {

	private static final ServiceUserFactory SERVICE_USERS = new ServiceUserFactory();

	private UMFactory() {
	}

	public static ServiceUserFactory getServiceUserFactory() {
		return SERVICE_USERS;
	}
}
