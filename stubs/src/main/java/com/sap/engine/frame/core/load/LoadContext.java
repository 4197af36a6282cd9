/* Stand-in for the host server's class loading: class loaders registered by name. */
package com.sap.engine.frame.core.load;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/** An unknown name gives null; listLoaders gives the names in the order they were registered. */
public class LoadContext {

	private final Map<String, ClassLoader> loaders = new LinkedHashMap<>();

	public LoadContext() {
	}

	public synchronized ClassLoader getClassLoader(String name) {
		return loaders.get(name);
	}

	public synchronized Enumeration<String> listLoaders() {
		return Collections.enumeration(new ArrayList<>(loaders.keySet()));
	}

	/** For a launcher: registers (or replaces) a loader. */
	public synchronized void registerClassLoader(String name, ClassLoader loader) {
		loaders.put(name, loader);
	}
}
