/* Stand-in for the host server's deploy service: a deploy step finished with warnings. */
package com.sap.engine.services.deploy.container;

public class WarningException extends Exception {
}
