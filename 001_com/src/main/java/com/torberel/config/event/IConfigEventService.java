/*
 * Declares how config event listeners are registered for a set of sources and removed again,
 * either by the listener object or by a String.
 */
package com.torberel.config.event;

import com.torberel.config.fwk.InvalidEntryException;

/**
 * Interface defining the config event service.
 * 
 * 
 */
public interface IConfigEventService {

	/**
	 * Any of the three calls may reject its input with InvalidEntryException.
	 */
	void addConfigEventListener(IConfigEventListener listener, String[] sources) throws InvalidEntryException;

	void removeConfigEventListener(IConfigEventListener listener) throws InvalidEntryException;

	void removeConfigEventListener(String listener) throws InvalidEntryException;

}
