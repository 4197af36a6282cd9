/*
 * Runtime configuration registered by ConfigService.start; property updates passed to it are
 * accepted and not applied.
 */
package com.torberel.portal.prt.service.config;

import com.sap.engine.frame.ServiceException;
import com.sap.engine.frame.container.runtime.RuntimeConfiguration;

import java.util.Properties;

public class ConfigRuntimeConfiguration extends RuntimeConfiguration
{
	public void updateProperties(Properties props) throws ServiceException 
	{
	}
}
