/*
 * Registers a deploy container for files ending in .configarchive with the engine's container
 * management, keeping one instance in a static field. ConfigService.start calls registerContainer
 * and ConfigService.stop calls unregisterContainer, and together they set and clear that field.
 * The lifecycle callbacks for deploy, update, start, stop, runtime and application-info changes
 * only trace their arguments on entry. Where a value is needed they return null or false, so the
 * container reports no deploy info and requests no updates or stops. ConfigContentHandlerInfo
 * claims archives with the same extension during the same start sequence.
 */
package com.torberel.portal.prt.service.config;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.services.deploy.container.AdditionalAppInfo;
import com.sap.engine.services.deploy.container.ApplicationDeployInfo;
import com.sap.engine.services.deploy.container.ContainerDeploymentInfo;
import com.sap.engine.services.deploy.container.ContainerInfo;
import com.sap.engine.services.deploy.container.ContainerInterface;
import com.sap.engine.services.deploy.container.ContainerManagement;
import com.sap.engine.services.deploy.container.DeployCommunicator;
import com.sap.engine.services.deploy.container.DeploymentException;
import com.sap.engine.services.deploy.container.FileUpdateInfo;
import com.sap.engine.services.deploy.container.ProgressListener;
import com.sap.engine.services.deploy.container.WarningException;
import com.sap.tc.logging.Location;

import java.io.File;
import java.util.Properties;

class ConfigContainer implements ContainerInterface
{
	/** logging location for this class */
	private static final Location LOC = Location.getLocation(ConfigContainer.class);
	/**
	 * Used both to register and to unregister, so the two calls match only while this stays the
	 * same value; it is also written into containerInfo as the container name.
	 */
	private static final String CONTAINER_NAME = "ConfigFwkContainer";
	/**
	 * Reported to the engine through containerInfo as the module name.
	 */
	private static final String MODULE_NAME = "ConfigArchive";
	
	/**
	 * Once set, registerContainer returns it without registering again. unregisterContainer
	 * clears it.
	 */
	private static ConfigContainer singleton = null;
	
	/**
	 * Filled once in the constructor; getContainerInfo hands the engine this same object on every
	 * call.
	 */
	private ContainerInfo containerInfo = new ContainerInfo();
	
	// ==================================================================================================
	
	static ConfigContainer registerContainer(ConfigService configService, ApplicationServiceContext serviceContext) 
	{
		// A second call while an instance exists returns that instance and skips registration, so
		// the serviceContext passed on that call is not used.
		if (singleton == null) {
			singleton = new ConfigContainer(configService, serviceContext.getServiceState().getServiceName());
			// The management interface is fetched from the object registry by the
			// provided-interface name "container" and cast to ContainerManagement.
			ContainerManagement containerManagement = (ContainerManagement) serviceContext.getContainerContext().getObjectRegistry().getProvidedInterface("container");
			DeployCommunicator comm = containerManagement.registerContainer(CONTAINER_NAME, singleton);
			// Marks the container as external through the communicator returned by registration;
			// the communicator is not kept afterwards.
			comm.registerAsExternalContainer();
		}
		return singleton;
	}

	static void unregisterContainer(ApplicationServiceContext serviceContext) 
	{
		// Looks the management interface up again instead of keeping it from registration, so only
		// the service context is needed here.
		ContainerManagement containerManagement = (ContainerManagement) serviceContext.getContainerContext().getObjectRegistry().getProvidedInterface("container");
		containerManagement.unregisterContainer(CONTAINER_NAME);
		// Cleared after unregistering, so a later registerContainer creates and registers a new
		// instance.
		singleton = null;
	}
	
	// ==================================================================================================

	private ConfigContainer(ConfigService configService, String serviceName) 
	{
		// Claims deployable files by the .configarchive extension, the same one
		// ConfigContentHandlerInfo declares.
		containerInfo.setFileExtensions(new String[] {".configarchive"} );
		containerInfo.setJ2EEContainer(false);
		containerInfo.setModuleName(MODULE_NAME);
		containerInfo.setName(CONTAINER_NAME);
		containerInfo.setServiceName(serviceName);
		// Lazy start is reported as supported, and the next line reports single-file update as
		// unsupported.
		containerInfo.setSupportingLazyStart(true);
		containerInfo.setSupportingSingleFileUpdate(false);
	}

	// ==================================================================================================
	
	public ContainerInfo getContainerInfo() 
	{
		return containerInfo;
	}

	public String getApplicationName(File file) throws DeploymentException 
	{
		LOC.entering(new Object[] { file } );
		// The application name is the bare file name with its extension; for example, a file
		// /tmp/x/portal.configarchive yields "portal.configarchive".
		return file.getName();
	}

	public ApplicationDeployInfo deploy(File[] files, ContainerDeploymentInfo cdi, Properties props) throws DeploymentException 
	{
		LOC.entering(new Object[] { files, cdi, props } );
		// After tracing, returns no deploy info, so nothing is reported as deployed by this
		// container.
		return null;
	}

	public void notifyDeployedComponents(String appName, Properties props) throws WarningException 
	{
		LOC.entering(new Object[] { appName, props } );
	}

	public void prepareDeploy(String appName, Configuration config) throws DeploymentException, WarningException 
	{
		LOC.entering(new Object[] { appName, config } );
	}

	public void commitDeploy(String appName) throws WarningException 
	{
		LOC.entering(new Object[] { appName } );
	}

	public void rollbackDeploy(String appName) throws WarningException 
	{
		LOC.entering(new Object[] { appName } );
	}

	public boolean needUpdate(File[] files, ContainerDeploymentInfo cdi, Properties props) throws DeploymentException, WarningException
	{
		LOC.entering(new Object[] { files, cdi, props } );
		// Returning false reports that the given files need no update.
		return false;
	}

	public boolean needStopOnUpdate(File[] files, ContainerDeploymentInfo cdi, Properties props) throws DeploymentException, WarningException
	{
		LOC.entering(new Object[] { files, cdi, props } );
		// Returning false reports that the application need not be stopped for an update.
		return false;
	}

	public ApplicationDeployInfo makeUpdate(File[] files, ContainerDeploymentInfo cdi, Properties props) throws DeploymentException
	{
		LOC.entering(new Object[] { files, cdi, props } );
		// Like deploy, this traces its arguments and returns null.
		return null;
	}

	public void notifyUpdatedComponents(String appName, Configuration config, Properties props) throws WarningException 	
	{
		LOC.entering(new Object[] { appName, config, props } );
	}

	public void prepareUpdate(String appName) throws DeploymentException, WarningException 
	{
		LOC.entering(new Object[] { appName } );
	}

	public ApplicationDeployInfo commitUpdate(String appName) throws WarningException 
	{
		LOC.entering(new Object[] { appName } );
		return null;
	}

	public void rollbackUpdate(String appName, Configuration config, Properties props) throws WarningException 
	{
		LOC.entering(new Object[] { appName, config, props } );
	}

	public void remove(String appName) throws DeploymentException, WarningException 
	{
		LOC.entering(new Object[] { appName } );
	}

	public void downloadApplicationFiles(String appName, Configuration config) throws DeploymentException, WarningException 
	{
		LOC.entering(new Object[] { appName, config } );
	}

	public void prepareStart(String appName, Configuration config) throws DeploymentException, WarningException 
	{
		LOC.entering(new Object[] { appName, config } );
	}

	public void commitStart(String appName) throws WarningException 
	{
		LOC.entering(new Object[] { appName } );
	}

	public void rollbackStart(String appName) throws WarningException 
	{
		LOC.entering(new Object[] { appName } );
	}

	public void prepareStop(String appName, Configuration config) throws DeploymentException, WarningException 
	{
		LOC.entering(new Object[] { appName, config } );
	}

	public void commitStop(String appName) throws WarningException 
	{
		LOC.entering(new Object[] { appName } );
	}

	public void rollbackStop(String appName) throws WarningException 
	{
		LOC.entering(new Object[] { appName } );
	}

	public void notifyRuntimeChanges(String appName, Configuration config) throws WarningException 
	{
		LOC.entering(new Object[] { appName, config } );
	}

	public void prepareRuntimeChanges(String appName) throws DeploymentException, WarningException 
	{
		LOC.entering(new Object[] { appName } );
	}

	public ApplicationDeployInfo commitRuntimeChanges(String appName) throws WarningException 
	{
		LOC.entering(new Object[] { appName } );
		return null;
	}

	public void rollbackRuntimeChanges(String appName) throws WarningException 
	{
		LOC.entering(new Object[] { appName } );
	}
	
	/**
	 * Supplies no client jars for any application.
	 */
	public File[] getClientJar(String appName) 
	{
		LOC.entering(new Object[] { appName } );
		return null;
	}
	
	/**
	 * Progress listeners are neither stored nor notified.
	 */
	public void addProgressListener(ProgressListener listener) 
	{
	}

	public void removeProgressListener(ProgressListener listener) 
	{
	}

	public boolean needStopOnSingleFileUpdate(FileUpdateInfo[] fui, ContainerDeploymentInfo cdi,Properties props) throws DeploymentException, WarningException 
	{
		LOC.entering(new Object[] { fui, cdi, props } );
		return false;
	}

	public ApplicationDeployInfo makeSingleFileUpdate(FileUpdateInfo[] fui, ContainerDeploymentInfo cdi, Properties props) throws DeploymentException 
	{
		LOC.entering(new Object[] { fui, cdi, props } );
		return null;
	}

	public void notifySingleFileUpdate(String appName, Configuration config, Properties props) throws WarningException
	{
		LOC.entering(new Object[] { appName, config, props } );
	}

	public void prepareSingleFileUpdate(String appName) throws DeploymentException, WarningException 
	{
		LOC.entering(new Object[] { appName } );
	}

	public ApplicationDeployInfo commitSingleFileUpdate(String appName) throws WarningException 
	{
		LOC.entering(new Object[] { appName } );
		return null;
	}

	public void rollbackSingleFileUpdate(String appName, Configuration config) throws WarningException 
	{
		LOC.entering(new Object[] { appName, config } );
	}

	public void applicationStatusChanged(String appName, byte status) 
	{
		// Traces the status byte as a binary string. The byte widens to int with sign extension,
		// so a status of 5 prints as "101", but -1 prints as thirty-two ones.
		LOC.entering(new Object[] { appName, Integer.toBinaryString(status) } );
	}

	public String[] getResourcesForTempLoader(String applicationName) throws DeploymentException 
	{
		// Unlike the other callbacks, this one returns null without tracing its entry.
		return null;
	}
	
	public boolean acceptedAppInfoChange(String appName, AdditionalAppInfo additionalInfo) throws DeploymentException {
		LOC.entering(new Object[] { appName, additionalInfo } );
		// Returns false for any additional application-info change, after tracing it.
		return false;
	}

	public boolean needStopOnAppInfoChanged(String appName, AdditionalAppInfo additionalInfo) {
		LOC.entering(new Object[] { appName, additionalInfo } );
		return false;
	}
	
	public void makeAppInfoChange(String appName, AdditionalAppInfo additionalInfo,	Configuration configToChange) throws WarningException, DeploymentException {
		LOC.entering(new Object[] { appName, additionalInfo, configToChange } );
	}

	public void appInfoChangedCommit(String appName) throws WarningException {
		LOC.entering(new Object[] { appName } );
	}

	public void appInfoChangedRollback(String appName) throws WarningException {
		LOC.entering(new Object[] { appName } );
	}

	public void notifyAppInfoChanged(String appName) throws WarningException {
		LOC.entering(new Object[] { appName } );
	}
}
