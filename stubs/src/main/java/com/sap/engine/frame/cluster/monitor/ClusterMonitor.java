/* Stand-in for the host server's cluster membership: knows this node only. */
package com.sap.engine.frame.cluster.monitor;

public class ClusterMonitor {

	private final ClusterElement currentParticipant;

	public ClusterMonitor(int clusterId) {
		this.currentParticipant = new ClusterElement(clusterId);
	}

	public ClusterElement getCurrentParticipant() {
		return currentParticipant;
	}
}
