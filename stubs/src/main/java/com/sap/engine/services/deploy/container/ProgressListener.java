/* Stand-in for the host server's deploy service: follows a container's progress (type only). */
package com.sap.engine.services.deploy.container;

public interface ProgressListener {
}
