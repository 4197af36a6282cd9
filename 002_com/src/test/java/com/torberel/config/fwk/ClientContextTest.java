/*
 * Checks that a default context updated with a user and a string equals, by equals, a context that
 * createNewerContext builds from the same user and string.
 */
package com.torberel.config.fwk;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.sap.security.api.IUser;

class ClientContextTest {

	@Test
	void updatedUserGivesTheSameClientAsANewContext() {
		IUser user = new IUser() {
			public String getUniqueName() {
				return "u1";
			}

			public String getDisplayName() {
				return "Jane";
			}
		};
		IConfigClientContext context = IConfigClientContext.createContext();
		context.updateUser(user, "s1");
		assertEquals(IConfigClientContext.createNewerContext(user, "s1"), context);
	}
}
