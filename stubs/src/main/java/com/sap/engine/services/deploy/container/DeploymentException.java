/* Stand-in for the host server's deploy service: a deploy step failed. */
package com.sap.engine.services.deploy.container;

public class DeploymentException extends Exception {
}
