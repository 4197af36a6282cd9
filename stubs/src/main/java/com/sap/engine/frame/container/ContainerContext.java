/* Stand-in for the host server's service container: what it offers a service. */
package com.sap.engine.frame.container;

import com.sap.engine.frame.container.registry.ObjectRegistry;

public class ContainerContext {

	private final ObjectRegistry objectRegistry;

	public ContainerContext(ObjectRegistry objectRegistry) {
		this.objectRegistry = objectRegistry;
	}

	public ObjectRegistry getObjectRegistry() {
		return objectRegistry;
	}
}
