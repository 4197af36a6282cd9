/* Stand-in for the host server's service container: receives a service's changed properties at runtime. */
package com.sap.engine.frame.container.runtime;

import com.sap.engine.frame.ServiceException;

import java.util.Properties;

public abstract class RuntimeConfiguration {

	public abstract void updateProperties(Properties properties) throws ServiceException;
}
