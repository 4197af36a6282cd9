/*
 * Wraps the engine content service, found by its service name in the object registry.
 * ConfigService registers this handler at start under the name from ConfigContentHandlerInfo and
 * removes it at stop.
 */
package com.torberel.portal.prt.service.config;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.services.content.container.api.Helper;
import com.sap.engine.services.content.handler.api.ContentHandler;
import com.sap.engine.services.content.handler.api.ContentHandlerInfo;

public class ConfigContentHandler implements ContentHandler
{
	private static final String SERVICE_CONTENT = "tc~je~content";

	private Helper contentHelper;
	private ContentHandlerInfo info;
	
	ConfigContentHandler(ApplicationServiceContext appServiceCtx)
	{
		contentHelper = (Helper) appServiceCtx.getContainerContext().getObjectRegistry().getServiceInterface(SERVICE_CONTENT);
		info = new ConfigContentHandlerInfo(appServiceCtx);
	}

	public ContentHandlerInfo getInfo() {
		return info;
	}
	
	void registerContentHandler()
	{
		contentHelper.getRegistryManager().registerContentHandler(this);
	}
	
	void unregisterContentHandler()
	{
		// Unregistration goes by name, so it only matches if getInfo returns the same name it had
		// when registerContentHandler ran.
		contentHelper.getRegistryManager().unregisterContentHandler(getInfo().getName());
	}

}
