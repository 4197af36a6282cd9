/* Stand-in for the host server's cluster communication: a one-node cluster that delivers each message to this node's listener. */
package com.sap.engine.frame.cluster.message;

import com.sap.engine.frame.cluster.ClusterException;

/**
 * Holds at most one listener. send delivers the message to it on the sending thread, with this
 * node's cluster id as sender, and returns after the listener is done; with no listener the
 * message is dropped.
 */
public class MessageContext {

	private final int clusterId;
	private MessageListener listener;

	public MessageContext(int clusterId) {
		this.clusterId = clusterId;
	}

	public synchronized void registerListener(MessageListener listener) throws ListenerAlreadyRegisteredException {
		if (this.listener != null) {
			throw new ListenerAlreadyRegisteredException("A message listener is already registered");
		}
		this.listener = listener;
	}

	public synchronized void unregisterListener() {
		listener = null;
	}

	/** The receiver and flag arguments are not used: the only node is this one. */
	public void send(int receiver, byte flag, int messageType, byte[] body, int offset, int length)
			throws ClusterException {
		MessageListener target;
		synchronized (this) {
			target = listener;
		}
		if (target != null) {
			target.receive(clusterId, messageType, body, offset, length);
		}
	}
}
