/* Stand-in for the host server's service framework: a service failed to start or to take properties. */
package com.sap.engine.frame;

import com.sap.tc.logging.Location;

public class ServiceException extends Exception {

	public ServiceException(Location location, Throwable cause) {
		super(location + ": " + cause, cause);
	}
}
