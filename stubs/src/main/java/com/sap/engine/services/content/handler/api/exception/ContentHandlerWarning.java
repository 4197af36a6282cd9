/* Stand-in for the host server's content service: a content operation finished with warnings. */
package com.sap.engine.services.content.handler.api.exception;

public class ContentHandlerWarning extends Exception {
}
