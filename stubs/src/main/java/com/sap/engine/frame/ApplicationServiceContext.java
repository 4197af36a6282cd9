/* Stand-in for the host server's service framework: everything the host hands a starting service. */
package com.sap.engine.frame;

import com.sap.engine.frame.cluster.ClusterContext;
import com.sap.engine.frame.container.ContainerContext;
import com.sap.engine.frame.core.CoreContext;
import com.sap.engine.frame.state.ServiceState;

public class ApplicationServiceContext {

	private final CoreContext coreContext;
	private final ServiceState serviceState;
	private final ClusterContext clusterContext;
	private final ContainerContext containerContext;

	public ApplicationServiceContext(CoreContext coreContext, ServiceState serviceState, ClusterContext clusterContext,
			ContainerContext containerContext) {
		this.coreContext = coreContext;
		this.serviceState = serviceState;
		this.clusterContext = clusterContext;
		this.containerContext = containerContext;
	}

	public CoreContext getCoreContext() {
		return coreContext;
	}

	public ServiceState getServiceState() {
		return serviceState;
	}

	public ClusterContext getClusterContext() {
		return clusterContext;
	}

	public ContainerContext getContainerContext() {
		return containerContext;
	}
}
