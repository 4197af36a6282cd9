/* Stand-in for the host server's read-only switch: a work unit could not be opened or closed. */
package com.sap.nw.kmc.readonly.api;

public class ReadOnlyException extends Exception {

	public ReadOnlyException(String message) {
		super(message);
	}
}
