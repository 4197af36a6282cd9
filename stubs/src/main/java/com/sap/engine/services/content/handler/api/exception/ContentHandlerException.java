/* Stand-in for the host server's content service: a content operation failed. */
package com.sap.engine.services.content.handler.api.exception;

public class ContentHandlerException extends Exception {

	public ContentHandlerException(String message, Throwable cause) {
		super(message, cause);
	}
}
