/* Stand-in for the host server's service framework: what a service implements to be started and stopped. */
package com.sap.engine.frame;

public interface ApplicationServiceFrame {

	void start(ApplicationServiceContext serviceContext) throws ServiceException;

	void stop();
}
