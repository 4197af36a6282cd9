/* Stand-in for the host server's configuration store: in memory, only the members this project calls. */
package com.sap.engine.frame.core.configuration;

import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory.View;

/**
 * A configuration linked to another one (type 2, or below such a configuration). Reading shows
 * what the linked configuration holds as well as its own content; writing stays here.
 */
public class DerivedConfiguration extends Configuration {

	DerivedConfiguration(ConfigurationHandler handler, String path) {
		super(handler, path);
	}

	/** Links this configuration to the configuration at the given full path. */
	public void setLink(String linkPath) throws ConfigurationException {
		String target = String.join("/", ConfigurationHandlerFactory.split(linkPath));
		String path = getPath();
		write(roots -> ConfigurationHandlerFactory.local(roots, path).link = target);
	}

	/** The linked counterpart, or null if there is none. */
	public Configuration getLinkedConfiguration() throws ConfigurationException {
		View below = ConfigurationHandlerFactory.linked(handler.tree(), view());
		return below == null ? null : handler.wrap(below);
	}

	/** True if the sub configuration is held here, false if it is missing or seen only through the link. */
	public boolean isLocalSubConfiguration(String name) throws ConfigurationException {
		view();
		View sub = ConfigurationHandlerFactory.resolve(handler.tree(), ConfigurationHandlerFactory.join(getPath(), name));
		return sub != null && sub.local() != null;
	}
}
