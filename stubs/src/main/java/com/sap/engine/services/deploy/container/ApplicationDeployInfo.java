/* Stand-in for the host server's deploy service: the result of a deploy or update an application container reports (type only). */
package com.sap.engine.services.deploy.container;

public class ApplicationDeployInfo {
}
