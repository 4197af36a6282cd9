/*
 * Forwards the configuration-service and configuration-access interfaces to a single
 * ConfigurationAccess held in a protected field. Subclasses own that field: ConfigService assigns
 * it in start and clears it in stop, so every method here first checks it for null. While it is
 * unset, lookups return null (isInitialized returns false) and the void operations do nothing.
 * Callers must therefore cope with null results before the service has started and after it has
 * stopped.
 */
package com.torberel.portal.prt.service.config;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.tc.logging.Location;
import com.torberel.config.event.IConfigEventService;
import com.torberel.config.fwk.IConfigClientContext;
import com.torberel.config.fwk.IConfigManager;
import com.torberel.config.fwk.IConfigUriResolver;
import com.torberel.config.fwk.IConfigurationAccess;
import com.torberel.config.fwk.IConfigurationService;
import com.torberel.config.fwk.InitialConfigException;
import com.torberel.config.fwk.data.ConfigurationAccess;

public abstract class AbstractConfigService implements IConfigurationService, IConfigurationAccess, IConfigServiceConstants {
	/**
	 * Set and reset only by subclasses. While it is null, every forwarding method short-circuits
	 * instead of throwing.
	 */
	protected ConfigurationAccess configAccess = null;
	private final Location LOCATION = Location.getLocation(AbstractConfigService.class);

	public AbstractConfigService() {
	}

	public IConfigManager getConfigManager(String configArchiveName, IConfigClientContext aContext) {
		return (configAccess != null) ? configAccess.getConfigManager(configArchiveName, aContext) : null;
	}

	public IConfigManager getConfigManager(IConfigClientContext aContext) {
		return (configAccess != null) ? configAccess.getConfigManager(aContext) : null;
	}

	public IConfigManager[] getConfigManagers(IConfigClientContext aContext) {
		return (configAccess != null) ? configAccess.getConfigManagers(aContext) : null;
	}

	public boolean isInitialized(String configArchiveName) {
		return (configAccess != null) ? configAccess.isInitialized(configArchiveName) : false;
	}

	public IConfigUriResolver getConfigUriResolverInstance(IConfigClientContext aContext) throws InitialConfigException {
		return (configAccess != null) ? configAccess.getConfigUriResolverInstance(aContext) : null;
	}

	public IConfigEventService getConfigEventServiceInstance() throws InitialConfigException {
		return (configAccess != null) ? configAccess.getConfigEventServiceInstance() : null;
	}

	public IConfigManager getConfigManager(String configArchiveName) {
		return (configAccess != null) ? configAccess.getConfigManager(configArchiveName) : null;
	}

	public IConfigManager[] getConfigManagers() {
		return (configAccess != null) ? configAccess.getConfigManagers() : null;
	}

	public IConfigUriResolver getConfigUriResolverInstance() throws InitialConfigException {
		return (configAccess != null) ? configAccess.getConfigUriResolverInstance() : null;
	}

	/**
	 * With no backing access this returns null rather than defaultValue, so a caller still gets
	 * null before start even when it passes a default.
	 */
	public String getProperty(String key, String defaultValue) {
		return (configAccess != null) ? configAccess.getProperty(key, defaultValue) : null;
	}

	/**
	 * Even when an access exists, this only writes a log line and does not call
	 * configAccess.terminate. ConfigService.stop calls terminate on the access directly, so
	 * shutdown goes through that path.
	 */
	public void terminate() {
		if (configAccess != null) {
			LOCATION.infoT("terminate", "Termination request ignored on purpose");
		}
	}

	/**
	 * Initializes the current access again; ConfigService.start has already called initialize once
	 * right after creating it.
	 */
	public void initialize() throws InitialConfigException {
		if (configAccess != null) {
			configAccess.initialize();
		}
	}

	public void clearCache() throws Exception {
		if (configAccess != null) {
			configAccess.clearCache();
		}
	}

	public void initializeConfigManager(String configArchiveName) throws InitialConfigException {
		if (configAccess != null) {
			configAccess.initializeConfigManager(configArchiveName);
		}
	}

	public void terminateConfigManager(String configArchiveName) {
		if (configAccess != null) {
			configAccess.terminateConfigManager(configArchiveName);
		}

	}

	public ApplicationServiceContext getApplicationServiceContext() {
		return (configAccess != null) ? configAccess.getApplicationServiceContext() : null;
	}
}
