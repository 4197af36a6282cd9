/* Stand-in for the host server's core: its store, threads, class loaders and locking. */
package com.sap.engine.frame.core;

import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory;
import com.sap.engine.frame.core.load.LoadContext;
import com.sap.engine.frame.core.locking.LockingContext;
import com.sap.engine.frame.core.thread.ThreadSystem;

public class CoreContext {

	private final ConfigurationHandlerFactory configurationHandlerFactory;
	private final ThreadSystem threadSystem;
	private final LoadContext loadContext;
	private final LockingContext lockingContext;

	public CoreContext(ConfigurationHandlerFactory configurationHandlerFactory, ThreadSystem threadSystem,
			LoadContext loadContext, LockingContext lockingContext) {
		this.configurationHandlerFactory = configurationHandlerFactory;
		this.threadSystem = threadSystem;
		this.loadContext = loadContext;
		this.lockingContext = lockingContext;
	}

	public ConfigurationHandlerFactory getConfigurationHandlerFactory() {
		return configurationHandlerFactory;
	}

	public ThreadSystem getThreadSystem() {
		return threadSystem;
	}

	public LoadContext getLoadContext() {
		return loadContext;
	}

	public LockingContext getLockingContext() {
		return lockingContext;
	}
}
