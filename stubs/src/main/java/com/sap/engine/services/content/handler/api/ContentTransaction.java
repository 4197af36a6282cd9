/* Stand-in for the host server's content service: one deploy, update or remove of a component's content. */
package com.sap.engine.services.content.handler.api;

import com.sap.engine.services.content.handler.api.exception.ContentHandlerException;
import com.sap.engine.services.content.handler.api.exception.ContentHandlerWarning;

public interface ContentTransaction {

	ContentOperationInfo begin(ContentDeployItem item) throws ContentHandlerException, ContentHandlerWarning;

	void commit();

	void rollback();
}
