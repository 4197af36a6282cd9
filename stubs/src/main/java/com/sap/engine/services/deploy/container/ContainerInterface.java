/* Stand-in for the host server's deploy service: what a deploy container implements. */
package com.sap.engine.services.deploy.container;

import com.sap.engine.frame.core.configuration.Configuration;

import java.io.File;
import java.util.Properties;

public interface ContainerInterface {

	ContainerInfo getContainerInfo();

	String getApplicationName(File file) throws DeploymentException;

	ApplicationDeployInfo deploy(File[] files, ContainerDeploymentInfo info, Properties props) throws DeploymentException;

	void notifyDeployedComponents(String appName, Properties props) throws WarningException;

	void prepareDeploy(String appName, Configuration config) throws DeploymentException, WarningException;

	void commitDeploy(String appName) throws WarningException;

	void rollbackDeploy(String appName) throws WarningException;

	boolean needUpdate(File[] files, ContainerDeploymentInfo info, Properties props) throws DeploymentException, WarningException;

	boolean needStopOnUpdate(File[] files, ContainerDeploymentInfo info, Properties props) throws DeploymentException, WarningException;

	ApplicationDeployInfo makeUpdate(File[] files, ContainerDeploymentInfo info, Properties props) throws DeploymentException;

	void notifyUpdatedComponents(String appName, Configuration config, Properties props) throws WarningException;

	void prepareUpdate(String appName) throws DeploymentException, WarningException;

	ApplicationDeployInfo commitUpdate(String appName) throws WarningException;

	void rollbackUpdate(String appName, Configuration config, Properties props) throws WarningException;

	void remove(String appName) throws DeploymentException, WarningException;

	void downloadApplicationFiles(String appName, Configuration config) throws DeploymentException, WarningException;

	void prepareStart(String appName, Configuration config) throws DeploymentException, WarningException;

	void commitStart(String appName) throws WarningException;

	void rollbackStart(String appName) throws WarningException;

	void prepareStop(String appName, Configuration config) throws DeploymentException, WarningException;

	void commitStop(String appName) throws WarningException;

	void rollbackStop(String appName) throws WarningException;

	void notifyRuntimeChanges(String appName, Configuration config) throws WarningException;

	void prepareRuntimeChanges(String appName) throws DeploymentException, WarningException;

	ApplicationDeployInfo commitRuntimeChanges(String appName) throws WarningException;

	void rollbackRuntimeChanges(String appName) throws WarningException;

	File[] getClientJar(String appName);

	void addProgressListener(ProgressListener listener);

	void removeProgressListener(ProgressListener listener);

	boolean needStopOnSingleFileUpdate(FileUpdateInfo[] files, ContainerDeploymentInfo info, Properties props)
			throws DeploymentException, WarningException;

	ApplicationDeployInfo makeSingleFileUpdate(FileUpdateInfo[] files, ContainerDeploymentInfo info, Properties props)
			throws DeploymentException;

	void notifySingleFileUpdate(String appName, Configuration config, Properties props) throws WarningException;

	void prepareSingleFileUpdate(String appName) throws DeploymentException, WarningException;

	ApplicationDeployInfo commitSingleFileUpdate(String appName) throws WarningException;

	void rollbackSingleFileUpdate(String appName, Configuration config) throws WarningException;

	void applicationStatusChanged(String appName, byte status);

	String[] getResourcesForTempLoader(String appName) throws DeploymentException;

	boolean acceptedAppInfoChange(String appName, AdditionalAppInfo info) throws DeploymentException;

	boolean needStopOnAppInfoChanged(String appName, AdditionalAppInfo info);

	void makeAppInfoChange(String appName, AdditionalAppInfo info, Configuration configToChange)
			throws WarningException, DeploymentException;

	void appInfoChangedCommit(String appName) throws WarningException;

	void appInfoChangedRollback(String appName) throws WarningException;

	void notifyAppInfoChanged(String appName) throws WarningException;
}
