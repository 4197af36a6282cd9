/* Stand-in for the host server's configuration store: in memory, only the members this project calls. */
package com.sap.engine.frame.core.configuration.addons;

import com.sap.engine.frame.core.configuration.ConfigurationException;

import java.util.Properties;

/**
 * The property entries of a configuration of type 1. Through a link the sheet also shows the
 * entries of the linked sheet; changes are always kept in this configuration.
 */
public interface PropertySheet {

	/** Name to current value (see PropertyEntry.getValue) of every entry, local and inherited. */
	Properties getProperties() throws ConfigurationException;

	boolean existsPropertyEntry(String name) throws ConfigurationException;

	PropertyEntry getPropertyEntry(String name) throws ConfigurationException;

	PropertyEntry[] getAllPropertyEntries() throws ConfigurationException;

	/** Creates a local entry whose default is value; the description is not kept. */
	PropertyEntry createPropertyEntry(String name, String value, String description) throws ConfigurationException;

	/** Deletes a local entry; an inherited one cannot be deleted here. */
	void deletePropertyEntry(String name) throws ConfigurationException;

	/** Deletes every local entry; inherited ones stay visible. */
	void deleteAllPropertyEntries() throws ConfigurationException;
}
