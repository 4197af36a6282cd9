/* Stand-in for the host server's content service: the archives of one component. */
package com.sap.engine.services.content.handler.api;

import java.io.File;

public class ContentDeployItem {

	private final File[] archiveFiles;
	private final String componentName;

	public ContentDeployItem(File[] archiveFiles, String componentName) {
		this.archiveFiles = archiveFiles;
		this.componentName = componentName;
	}

	public File[] getArchiveFiles() {
		return archiveFiles;
	}

	public String getComponentName() {
		return componentName;
	}
}
