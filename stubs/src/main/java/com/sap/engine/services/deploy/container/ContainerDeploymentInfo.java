/* Stand-in for the host server's deploy service: what the deploy service tells a container about a deployment (type only). */
package com.sap.engine.services.deploy.container;

public class ContainerDeploymentInfo {
}
