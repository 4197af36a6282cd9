/* Stand-in for the host server's cluster communication: the message context has a listener already. */
package com.sap.engine.frame.cluster.message;

public class ListenerAlreadyRegisteredException extends Exception {

	public ListenerAlreadyRegisteredException(String message) {
		super(message);
	}
}
