/* Stand-in for the host server's content service: what a content handler handles and its transaction factories. */
package com.sap.engine.services.content.handler.api;

public abstract class ContentHandlerInfo {

	public abstract String getName();

	public abstract String getServiceName();

	public abstract TransactionFactory getDeployTransactionFactory();

	public abstract TransactionFactory getUpdateTransactionFactory();

	public abstract TransactionFactory getRemoveTransactionFactory();

	public abstract String[] getResourceTypes();

	public abstract String[] getSupportedSoftwareSubTypes();

	public abstract String[] getSupportedFileNames();

	public abstract String[] getSupportedFileExtensions();
}
