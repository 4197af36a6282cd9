/* Stand-in for the host server's deploy service: registered deploy containers by name. */
package com.sap.engine.services.deploy.container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Registering a name again replaces the container. */
public class ContainerManagement {

	private final Map<String, ContainerInterface> containers = new ConcurrentHashMap<>();

	public ContainerManagement() {
	}

	public DeployCommunicator registerContainer(String name, ContainerInterface container) {
		containers.put(name, container);
		return new DeployCommunicator();
	}

	public void unregisterContainer(String name) {
		containers.remove(name);
	}

	/** For a test: the container registered under the name, or null. */
	public ContainerInterface getContainer(String name) {
		return containers.get(name);
	}
}
