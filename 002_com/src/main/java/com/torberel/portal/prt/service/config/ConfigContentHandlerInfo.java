/*
 * Describes the content handler to the engine with a fixed name, the owning service's name and the
 * .configarchive extension. It also holds one ConfigTransactionFactory per transaction kind, each
 * built once from the service's configuration-handler factory. The three null-returning getters
 * declare no resource types, software subtypes or file names, which leaves the extension as the
 * only file criterion declared here.
 */
package com.torberel.portal.prt.service.config;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory;
import com.sap.engine.services.content.handler.api.ContentHandlerInfo;
import com.sap.engine.services.content.handler.api.TransactionFactory;

public class ConfigContentHandlerInfo extends ContentHandlerInfo 
{
	private static final String[] SUPPORTED_FILE_EXTENSIONS = new String[] { ".configarchive" };
	/**
	 * Also the key that ConfigContentHandler passes when it unregisters.
	 */
	private static final String HANDLER_NAME = "ConfigFwkContentHandler";

	private String serviceName;
	private TransactionFactory deployFactory;
	private TransactionFactory updateFactory;
	private TransactionFactory removeFactory;

	// ==================================================================================================

	ConfigContentHandlerInfo(ApplicationServiceContext appServiceCtx)
	{
		// Read once at construction, so getServiceName always returns this cached value.
		this.serviceName = appServiceCtx.getServiceState().getServiceName();
		ConfigurationHandlerFactory configHandlerFactory = appServiceCtx.getCoreContext().getConfigurationHandlerFactory();
		// transaction types: 0 = deploy, 1 = update, 2 = remove
		deployFactory = new ConfigTransactionFactory(configHandlerFactory, ConfigTransactionFactory.TYPE_DEPLOY);
		// All three factories share one ConfigurationHandlerFactory and differ only in their type
		// constant.
		updateFactory = new ConfigTransactionFactory(configHandlerFactory, ConfigTransactionFactory.TYPE_UPDATE);
		removeFactory = new ConfigTransactionFactory(configHandlerFactory, ConfigTransactionFactory.TYPE_REMOVE);
	}

	// ==================================================================================================

	 public String getName() 
	 {
		return HANDLER_NAME;
	 }

	 public TransactionFactory getDeployTransactionFactory() 
	 {
		return deployFactory;
	 }

	 public TransactionFactory getUpdateTransactionFactory() 
	 {
		return updateFactory;
	 }

	 public TransactionFactory getRemoveTransactionFactory() 
	 {
		return removeFactory;
	 }

	 public String getServiceName() 
	 {
		return serviceName;
	 }

	 public String[] getResourceTypes() 
	 {
		 return null;
	 }
	 
	 public String[] getSupportedSoftwareSubTypes() 
	 {
		 return null;
	 }
	 
	 public String[] getSupportedFileNames() 
	 {
		 return null;
	 }

	 public String[] getSupportedFileExtensions() 
	 {
		// Returns the shared static array itself, so a caller that changes an element changes what
		// later calls return.
		return SUPPORTED_FILE_EXTENSIONS;
	 }

}
