/* Stand-in for the host server's configuration store: in memory, only the members this project calls. */
package com.sap.engine.frame.core.configuration;

import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory.Change;
import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory.Node;
import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One transaction on the store. The first use after creation, commit or rollback takes a private
 * copy of the committed tree; this handler's changes are seen by others only after commit. Use a
 * handler from one thread at a time. No locks are taken, so ConfigurationLockedException is never
 * thrown.
 */
public class ConfigurationHandler {

	private final ConfigurationHandlerFactory store;
	private Map<String, Node> tree;
	private final List<Change> changes = new ArrayList<>();
	private final List<Configuration> opened = new ArrayList<>();

	ConfigurationHandler(ConfigurationHandlerFactory store) {
		this.store = store;
	}

	/** Opens an existing configuration by its full path; mode and the flag are not checked. */
	public Configuration openConfiguration(String path, int mode, boolean flag) throws ConfigurationException {
		return wrap(ConfigurationHandlerFactory.existing(tree(), path));
	}

	public Configuration createRootConfiguration(String name) throws ConfigurationException {
		String[] segments = ConfigurationHandlerFactory.split(name);
		if (segments.length != 1) {
			throw new ConfigurationException("Invalid root configuration name [" + name + "]");
		}
		String root = segments[0];
		write(roots -> {
			if (roots.containsKey(root)) {
				throw new ConfigurationException("Root configuration [" + root + "] already exists");
			}
			roots.put(root, new Node(0));
		});
		return wrap(ConfigurationHandlerFactory.existing(tree(), root));
	}

	public void commit() throws ConfigurationException {
		store.commit(changes);
		rollback();
	}

	public void rollback() throws ConfigurationException {
		changes.clear();
		tree = null;
	}

	/** Invalidates every configuration this handler returned and drops uncommitted changes. */
	public void closeAllConfigurations() throws ConfigurationException {
		for (Configuration cfg : opened) {
			cfg.close();
		}
		opened.clear();
		rollback();
	}

	Map<String, Node> tree() {
		if (tree == null) {
			tree = store.snapshot();
		}
		return tree;
	}

	void write(Change change) throws ConfigurationException {
		change.apply(tree());
		changes.add(change);
	}

	Configuration wrap(View view) {
		boolean derived = view.link() != null || (view.local() != null && (view.local().type & 2) != 0);
		Configuration cfg = derived ? new DerivedConfiguration(this, view.path()) : new Configuration(this, view.path());
		opened.add(cfg);
		return cfg;
	}
}
