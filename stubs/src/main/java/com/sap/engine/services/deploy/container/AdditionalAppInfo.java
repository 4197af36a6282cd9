/* Stand-in for the host server's deploy service: additional information about an application (type only). */
package com.sap.engine.services.deploy.container;

public class AdditionalAppInfo {
}
