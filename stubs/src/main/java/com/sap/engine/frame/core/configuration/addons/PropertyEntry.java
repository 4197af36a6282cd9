/* Stand-in for the host server's configuration store: in memory, only the members this project calls. */
package com.sap.engine.frame.core.configuration.addons;

import com.sap.engine.frame.core.configuration.ConfigurationException;

/**
 * One entry of a property sheet. An entry has a default and may have a custom value. The entry of
 * a linked sheet is inherited: its value is the default seen here, until this sheet sets a default
 * or a value of its own.
 */
public interface PropertyEntry {

	String getName();

	/** The custom value if there is one, else the default. */
	Object getValue() throws ConfigurationException;

	/** The stored value, the same as getValue. */
	Object getDBValue() throws ConfigurationException;

	/** The local default if set, else the value inherited through the link. */
	Object getDefaultDBValue() throws ConfigurationException;

	/** True when this sheet holds nothing of its own for the entry, which comes through the link. */
	boolean isInherited() throws ConfigurationException;

	/** Sets the custom value in this sheet. */
	void setValue(String value) throws ConfigurationException;

	/** Sets the default in this sheet. */
	void setDefault(String value) throws ConfigurationException;

	/** Drops the custom value in this sheet; an entry left with nothing local is inherited again. */
	void restoreDefault() throws ConfigurationException;
}
