/* Stand-in for the host server's content service: the entry point a service looks up as "tc~je~content". */
package com.sap.engine.services.content.container.api;

import com.sap.engine.services.content.handler.registry.RegistryManager;

public class Helper {

	private final RegistryManager registryManager = new RegistryManager();

	public Helper() {
	}

	public RegistryManager getRegistryManager() {
		return registryManager;
	}
}
