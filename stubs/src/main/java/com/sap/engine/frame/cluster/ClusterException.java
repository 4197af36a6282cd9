/* Stand-in for the host server's cluster communication: a message could not be sent. */
package com.sap.engine.frame.cluster;

public class ClusterException extends Exception {

	public ClusterException(String message, Throwable cause) {
		super(message, cause);
	}
}
