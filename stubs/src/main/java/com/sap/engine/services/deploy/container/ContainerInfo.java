/* Stand-in for the host server's deploy service: how a container describes itself. */
package com.sap.engine.services.deploy.container;

/**
 * Setters only: the values are stored but never read back, while the host's ContainerInfo also has
 * the matching getters.
 */
public class ContainerInfo {

	private String[] fileExtensions;
	private boolean j2eeContainer;
	private String moduleName;
	private String name;
	private String serviceName;
	private boolean supportingLazyStart;
	private boolean supportingSingleFileUpdate;

	public void setFileExtensions(String[] fileExtensions) {
		this.fileExtensions = fileExtensions;
	}

	public void setJ2EEContainer(boolean j2eeContainer) {
		this.j2eeContainer = j2eeContainer;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void setSupportingLazyStart(boolean supportingLazyStart) {
		this.supportingLazyStart = supportingLazyStart;
	}

	public void setSupportingSingleFileUpdate(boolean supportingSingleFileUpdate) {
		this.supportingSingleFileUpdate = supportingSingleFileUpdate;
	}
}
