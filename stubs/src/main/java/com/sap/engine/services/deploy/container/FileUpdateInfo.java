/* Stand-in for the host server's deploy service: one file of a single-file update (type only). */
package com.sap.engine.services.deploy.container;

public class FileUpdateInfo {
}
