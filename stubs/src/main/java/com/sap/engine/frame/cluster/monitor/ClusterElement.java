/* Stand-in for the host server's cluster membership: one node of the cluster. */
package com.sap.engine.frame.cluster.monitor;

public class ClusterElement {

	private final int clusterId;

	ClusterElement(int clusterId) {
		this.clusterId = clusterId;
	}

	public int getClusterId() {
		return clusterId;
	}
}
