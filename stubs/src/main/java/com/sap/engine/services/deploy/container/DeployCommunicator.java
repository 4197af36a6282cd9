/* Stand-in for the host server's deploy service: a registered container's line back to the deploy service. */
package com.sap.engine.services.deploy.container;

public class DeployCommunicator {

	private boolean externalContainer;

	DeployCommunicator() {
	}

	public void registerAsExternalContainer() {
		externalContainer = true;
	}
}
