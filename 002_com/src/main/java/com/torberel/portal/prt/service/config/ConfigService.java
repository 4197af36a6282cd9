package com.torberel.portal.prt.service.config;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.ApplicationServiceFrame;
import com.sap.engine.frame.ServiceException;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory;
import com.sap.security.api.IUser;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.UserAlreadyExistsException;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.torberel.config.fwk.Configuration;
import com.torberel.config.fwk.data.ConfigurationAccess;
import com.torberel.portal.prt.config.migration.MigrationManager;

import java.io.File;
import java.sql.Connection;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Engine service that owns the ConfigurationAccess. start builds it and publishes it through
 * SINGLETON and the static Configuration holders; stop tears this down.
 */
public class ConfigService extends AbstractConfigService implements ApplicationServiceFrame {

	private static final Location LOC = Location.getLocation(ConfigService.class);
	private static final Category CATEGORY = Category.SYS_SERVER;

	/**
	 * Set in start just before configAccess is built, and cleared at the end of stop.
	 */
	private static ConfigService SINGLETON = null;

	private ApplicationServiceContext serviceContext = null;
	private String sharedFSPath = null;
	private String instanceHost = null;
	private String instanceId = null;
	private ConfigContentHandler contentHandler;
	private String serverId = null;

	// ==================================================================================================

	public static ConfigService getConfigService(){
		return SINGLETON;
	}

	// ==================================================================================================
	// ApplicationServiceFrame interface ...

	/**
	 * Starts <code>ConfigService</code>.
	 * 
	 * @param serviceContext
	 * @throws ServiceException
	 */
	public void start(ApplicationServiceContext serviceContext) throws ServiceException 
	{
		this.serviceContext = serviceContext;
		
		CATEGORY.infoT(LOC, "Starting ConfigService");

		// Data is migrated before the access layer is created and initialized on top of it.
		try 
		{
			// call the migration handling of configuration data
			DataSource dataSource = (DataSource) new InitialContext().lookup("jdbc/SAP/EP_CONFIG");
			Connection jdbcConnection = dataSource.getConnection();
			ConfigurationHandlerFactory configHandlerFactory = this.serviceContext.getCoreContext().getConfigurationHandlerFactory();
			ConfigurationHandler configHandler = configHandlerFactory.getConfigurationHandler();

			MigrationManager migrationManager = new MigrationManager(jdbcConnection, configHandler, false);
			try {
				migrationManager.migrate();
			} finally {
				jdbcConnection.close();
			}

			// The service user must exist before getServiceUser is called for ConfigurationAccess.
			// setupServiceUser creates it when it is missing.
			setupServiceUser("config_fwk_service");

			SINGLETON = this;
			// getServerId reads serviceContext, so it needs the assignment at the top of start.
			configAccess = new ConfigurationAccess(this.serviceContext, getServiceUser("config_fwk_service"), getServerId());
			configAccess.initialize();
			this.serviceContext.getServiceState().registerRuntimeConfiguration(new ConfigRuntimeConfiguration());
			Configuration.setConfigurationAccess(configAccess);
			Configuration.setThreadSystem(this.serviceContext.getCoreContext().getThreadSystem());
			Configuration.setLoadContext(this.serviceContext.getCoreContext().getLoadContext());
			Configuration.setInstanceID(getInstanceId());
			Configuration.setThreadExecutor(this.serviceContext.getCoreContext().getThreadSystem(), "Config Framework Event Thread Executor", 5, 10000);
		}
		catch (Exception ex) 
		{
			// Any failure, including migration or service-user errors, aborts start as a
			// ServiceException. The content handler and the container are then not registered.
			throw new ServiceException(LOC, ex);
		}

		// The handler and the container are registered only after the access setup succeeded.
		this.contentHandler = new ConfigContentHandler(serviceContext);
		this.contentHandler.registerContentHandler();

		// FIXME: is the container needed?? ...
		ConfigContainer.registerContainer(this, serviceContext);
		
		CATEGORY.infoT(LOC, "ConfigService started");
	}

	/**
	 * Stops <code>ConfigService</code>.
	 */
	public void stop() {

		CATEGORY.infoT(LOC, "Stopping ConfigService");

		// Precondition: start completed. Otherwise contentHandler is null here and this throws
		// NullPointerException.
		this.contentHandler.unregisterContentHandler();
		this.contentHandler = null;
		
		ConfigContainer.unregisterContainer(this.serviceContext);
		
		if (this.configAccess != null) {
			// The event proxy goes first, then the access itself. After that the static
			// Configuration state is cleared so that no caller keeps reaching the old access.
			this.configAccess.getEventProxy().destroy();
			this.configAccess.terminate();
			this.configAccess = null;
			Configuration.setConfigurationAccess(null);
			Configuration.shutDownThreadExecutor();
			Configuration.setThreadSystem(null);
			Configuration.setLoadContext(null);
		}
		
		// Runs after the access is gone. serviceContext is dereferenced here, so stop must not run
		// without a prior start.
		this.serviceContext.getServiceState().unregisterRuntimeConfiguration();
		this.serviceContext = null;
		this.contentHandler = null;
		SINGLETON = null;
		
		CATEGORY.infoT(LOC, "ConfigService stopped");
	}
	
	// ==================================================================================================
	// service methods ...

	/**
	 * Gets the value of a specific service property
	 */
	public String getProperty(String key, String defaultValue){
		return super.getProperty(key, defaultValue);
	}

	/**
	 * Gets the cluster id of the local cluster node.
	 */
	public String getServerId() {
		// Computed lazily from the cluster id and cached, e.g. id 12345 gives "12345". Requires
		// serviceContext, so it is valid only after start.
		if (serverId==null || serverId.length()==0) {
			int id = this.serviceContext.getClusterContext().getClusterMonitor().getCurrentParticipant().getClusterId();
			serverId = ""+id;
		}
		return serverId;
	}

	/**
	 * Retrieves the root path for storing configuration archives. The value is retrieved through the
	 * SAP engine's environment. The SAP system variable <code>SYS_GLOBAL_DIR</code> specifies the
	 * root path.
	 */
	public String getConfigPath() {
		final String METHOD = "getConfigPath";

		// Cached after the first call. The directory is created once if missing; a failed mkdirs
		// is only logged and the path is still returned.
		if (this.sharedFSPath == null) {
			// use the SAP environment variable to get the global directory
			this.sharedFSPath = getEnvironmentProperty("SYS_GLOBAL_DIR");
			// For example, a global dir "/g" gives "/g/config/cm".
			this.sharedFSPath = this.sharedFSPath + "/config/cm";

			// create the shared directories if they do not exist
			File sharedFSDir = new File(this.sharedFSPath);
			if (!sharedFSDir.exists()) {
				if (!sharedFSDir.mkdirs()) {
					LOC.errorT("Cannot create [/config/cm] folder");
				}
			}
			if (LOC.bePath()) {
				LOC.pathT(METHOD, "Initialise shared FS path = [" + this.sharedFSPath + "]");
			}
		}
		return this.sharedFSPath;
	}

	/**
	 * Retrieves the instance ID for the local engine.
	 */
	public String getInstanceId(){
		final String METHOD = "getInstanceId()";
		// Cached only once non-null, so a null profile value is read again on the next call.
		if (this.instanceId == null) {
			// use the SAP environment variable
			this.instanceId = getEnvironmentProperty("INSTANCE_ID");
			if (LOC.bePath()) {
				LOC.pathT(METHOD, "The instance id is: " + this.instanceId);
			}
		}
		return this.instanceId;
	}

	/**
	 * Retrieves the instance host for the local engine.
	 */
	public String getInstanceHost(){
		final String METHOD = "getInstanceHost()";
		if (this.instanceHost == null) {
			// use the SAP environment variable
			this.instanceHost = getEnvironmentProperty("INSTANCE_HOST");
			if (LOC.bePath()) {
				LOC.pathT(METHOD, "The instance host is: " + this.instanceHost);
			}
		}
		return this.instanceHost;
	}


	/**
	 * Retrieves the specified property from the SAP engine's environment.
	 */
	public String getEnvironmentProperty(String key) 
	{
		String subLoc = "getEnvironmentProperty";
		// Reads the engine's system profile, not JVM system properties or the process environment.
		String value = this.serviceContext.getCoreContext().getConfigurationHandlerFactory().getSystemProfile().getProperty(key);
		if (LOC.bePath()) {
			LOC.pathT(subLoc, "Instance Profile value for [" + key + "] is [" + value + "]");
		}
		return value;
	}

	public ConfigurationAccess getConfigurationAccess(){
		return this.configAccess;
	}

	
	// ==================================================================================================
	// service-user handling
	
	/**
	 * Look whether the current service-user still exists or it needs to be created
	 * @param serviceUserName the name of the service user
	 * @throws UMException 
	 */
	private void setupServiceUser(String serviceUserName) throws UMException
	{
		final String METHOD = "setupServiceUser";
	
		// try to retrieve the service user with this name
		LOC.infoT(METHOD, "Checking service user '" + serviceUserName + "'");
		IUser serviceUser = getServiceUser(serviceUserName);

		// A lookup error is reported as null by getServiceUser as well, so it also leads to a
		// creation attempt.
		if (serviceUser == null) 
		{
			LOC.infoT(METHOD, "Service user does not exit yet => try to create it");
			createServiceUser(serviceUserName);
		}
	}

	// ==================================================================================================

	/**
	 * Get the service user from the User Management Engine
	 * @return the specified serviceUser or null, if it could not be retrieved yet
	 */
	private IUser getServiceUser(String serviceUserName)
	{
		final String METHOD = "getServiceUser";

		IUser serviceUser = null;
		try 
		{
			serviceUser = UMFactory.getServiceUserFactory().getServiceUser(serviceUserName,false);
		} 
		catch (UMException umException) 
		{
			LOC.infoT(METHOD, "The service user '" + serviceUserName + "' could not be retrieved: " + umException.toString());
		}
		return serviceUser;
	}

	// ==================================================================================================
	// create service user
	
	/**
	 * Create a service user. If the user-id already exists, only a warning is logged.
	 * @param userId
	 * @throws UMException
	 */
	private void createServiceUser(String userId) throws UMException
	{
		final String METHOD = "createServiceUser";

		try 
		{
			// Create, then read back. A null after creation becomes a UMException that aborts
			// start.
			UMFactory.getServiceUserFactory().createServiceUser(userId);
		
			// check exists
			IUser serviceUser = getServiceUser(userId);
			if (serviceUser == null) 
			{
				LOC.errorT(METHOD, "Could not retrieve the service user that we just have created");
				throw new UMException("Could not retrieve/create service user 'config_fwk_service'");
			}
		} 
		catch (UserAlreadyExistsException ex) 
		{
			LOC.warningT(METHOD, "Attempted to create service user although it already exists");
		}
	}
}
