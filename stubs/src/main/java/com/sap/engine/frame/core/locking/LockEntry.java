/* Stand-in for the host server's locking: one holder of a lock. */
package com.sap.engine.frame.core.locking;

public class LockEntry {

	private final String user;

	LockEntry(String user) {
		this.user = user;
	}

	public String getUser() {
		return user;
	}
}
