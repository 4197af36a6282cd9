/* Stand-in for the host server's service container: the interfaces other services offer, by name. */
package com.sap.engine.frame.container.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An unknown name gives null. */
public class ObjectRegistry {

	private final Map<String, Object> serviceInterfaces = new ConcurrentHashMap<>();
	private final Map<String, Object> providedInterfaces = new ConcurrentHashMap<>();

	public ObjectRegistry() {
	}

	public Object getServiceInterface(String name) {
		return serviceInterfaces.get(name);
	}

	public Object getProvidedInterface(String name) {
		return providedInterfaces.get(name);
	}

	/** For a launcher. */
	public void registerServiceInterface(String name, Object serviceInterface) {
		serviceInterfaces.put(name, serviceInterface);
	}

	/** For a launcher. */
	public void registerProvidedInterface(String name, Object providedInterface) {
		providedInterfaces.put(name, providedInterface);
	}
}
