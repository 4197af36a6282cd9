/* Stand-in for the host server's locking: the lock is held by another owner. */
package com.sap.engine.frame.core.locking;

public class LockException extends Exception {

	public LockException(String message) {
		super(message);
	}
}
