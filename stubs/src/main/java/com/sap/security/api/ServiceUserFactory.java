/* Stand-in for the host server's user management API: keeps service users in memory for the life of the JVM. */
package com.sap.security.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service users by unique name. Lookups of an unknown name give null; creating a name that exists
 * throws UserAlreadyExistsException. The unique name is also the display name.
 */
public class ServiceUserFactory {

	private final Map<String, IUser> users = new ConcurrentHashMap<>();

	ServiceUserFactory() {
	}

	public IUser getServiceUser(String uniqueName) {
		return users.get(uniqueName);
	}

	/** The flag is not used by this stand-in. */
	public IUser getServiceUser(String uniqueName, boolean flag) throws UMException {
		return users.get(uniqueName);
	}

	public IUser createServiceUser(String uniqueName) throws UMException {
		IUser user = new ServiceUser(uniqueName);
		if (users.putIfAbsent(uniqueName, user) != null) {
			throw new UserAlreadyExistsException("Service user [" + uniqueName + "] already exists");
		}
		return user;
	}

	private static final class ServiceUser implements IUser {

		private final String name;

		ServiceUser(String name) {
			this.name = name;
		}

		public String getUniqueName() {
			return name;
		}

		public String getDisplayName() {
			return name;
		}

		public String toString() {
			return name;
		}
	}
}
