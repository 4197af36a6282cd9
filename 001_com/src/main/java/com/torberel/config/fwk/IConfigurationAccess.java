package com.torberel.config.fwk;

import com.sap.engine.frame.ApplicationServiceContext;

/**
 * The only access to all configuration service interfaces outside the config
 * framework is the <code>IConfigurationService</code> offering a factory for
 * <code>IConfigUriResolver</code> and all registered
 * <code>IConfigManager</code>s. Via these <code>IConfigManager</code>s the
 * <code>IConfigPlugin</code> and so on can be resolved.
 * 
 * @see com.torberel.config.fwk.IConfigUriResolver
 * @see com.torberel.config.fwk.IConfigManager
 * @see com.torberel.config.fwk.IConfigPlugin
 */
public interface IConfigurationAccess extends IConfigurationService
{

    /**
     * Gets all 'hidden' <code>IConfigManager</code>s registered at the
     * ConFW.
     * 
     * 
     * @param aContext
     *            the <code>IConfigClientContext</code> aiming at a certain
     *            InternalConfigTypeRole mapping.
     * 
     * @return the <code>IConfigManager</code>s
     * 
     * @see com.torberel.config.fwk.IConfigManager
     */
    public com.torberel.config.fwk.IConfigManager[] getConfigManagers(com.torberel.config.fwk.IConfigClientContext aContext);

    /**
     * The config manager initicalization should be called the afeter the
     * configuration repository initialization
     * 
     * @throws InitialConfigException
     */
    public void initialize() throws InitialConfigException;

    /**
     * The config manager initicalization should be called the before the
     * configuration repository termination
     */
    public void terminate();

    /**
     * initializes all config managers
     * 
     * @param uniqueName
     */
    public void initializeConfigManager(String uniqueName) throws InitialConfigException;

    /**
     * clears all cached data in all managers
     */
    public void clearCache() throws Exception;

    /**
     * terminates all config managers
     * 
     * @param uniqueName
     */
    public void terminateConfigManager(String uniqueName);

    /**
     * Returns the <code>IConfigUriResolver</code> of the this
     * <code>IConfigurationService</code>
     * 
     * 
     * @return the <code>IConfigUriResolver</code> representation
     * @throws InitialConfigException
     * 
     * @see com.torberel.config.fwk.IConfigUriResolver
     */
    public IConfigUriResolver getConfigUriResolverInstance() throws InitialConfigException;

    /**
     * returns a defensive protected property value that was read from conf
     * service properties for some reason e.g. resolving statements
     * 
     * @param aRbName
     * @param aPropName
     * @return a defensive property value
     */
    public String getProperty(String aRbName, String aPropName);

    /**
     * returns a defensive protected server id for some reason e.g. resolving
     * statements
     * 
     * @return a defensive server id
     */
    public String getServerId();

    /**
     * 
     * @return the application service context for this conf service
     */
    public ApplicationServiceContext getApplicationServiceContext();

    /**
     * Transport folder (pas-<server id> back for master node
     * @return path of directory for transport of managed repository-based CAs
     */
    public String getConfigPath();
    
}
