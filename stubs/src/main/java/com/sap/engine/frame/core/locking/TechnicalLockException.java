/* Stand-in for the host server's locking: the request itself is wrong (e.g. a namespace not reserved). */
package com.sap.engine.frame.core.locking;

public class TechnicalLockException extends Exception {

	public TechnicalLockException(String message) {
		super(message);
	}
}
