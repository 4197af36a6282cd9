/* Stand-in for the host server's content service: a handler for one kind of content. */
package com.sap.engine.services.content.handler.api;

public interface ContentHandler {

	ContentHandlerInfo getInfo();
}
