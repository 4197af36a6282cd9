/* Stand-in for the host server's service framework: a service's name, properties and runtime configuration. */
package com.sap.engine.frame.state;

import com.sap.engine.frame.container.runtime.RuntimeConfiguration;

import java.util.Properties;

public class ServiceState {

	private final String serviceName;
	private final Properties properties;
	private RuntimeConfiguration runtimeConfiguration;

	public ServiceState(String serviceName, Properties properties) {
		this.serviceName = serviceName;
		this.properties = properties;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	public synchronized void registerRuntimeConfiguration(RuntimeConfiguration runtimeConfiguration) {
		this.runtimeConfiguration = runtimeConfiguration;
	}

	public synchronized void unregisterRuntimeConfiguration() {
		runtimeConfiguration = null;
	}
}
