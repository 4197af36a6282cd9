/* Stand-in for the host server's cluster communication: receives the messages sent in the cluster. */
package com.sap.engine.frame.cluster.message;

public interface MessageListener {

	void receive(int clusterId, int messageType, byte[] body, int offset, int length);

	MessageAnswer receiveWait(int clusterId, int messageType, byte[] body, int offset, int length) throws Exception;
}
