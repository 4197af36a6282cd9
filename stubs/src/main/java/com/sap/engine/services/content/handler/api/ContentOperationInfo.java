/* Stand-in for the host server's content service: the archives a transaction handled. */
package com.sap.engine.services.content.handler.api;

public class ContentOperationInfo {

	private final String[] archiveNames;

	public ContentOperationInfo(String[] archiveNames) {
		this.archiveNames = archiveNames;
	}

	/** For a launcher. */
	public String[] getArchiveNames() {
		return archiveNames;
	}
}
