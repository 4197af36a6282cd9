package com.torberel.config.fwk;

import com.torberel.config.event.IConfigEventService;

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
public interface IConfigurationService
{

    /**
     * Gets the <code>IConfigManager</code> registered at the ConFW for the
     * sent context.
     * 
     * 
     * @param context
     *            the <code>IConfigClientContext</code>
     * 
     * @return the <code>IConfigManager</code>
     * 
     * @see com.torberel.config.fwk.IConfigManager
     */
    public com.torberel.config.fwk.IConfigManager getConfigManager(com.torberel.config.fwk.IConfigClientContext context);

    /**
     * Gets the <code>IConfigManager</code> registered at the ConFW by the
     * sent String aUri. Useful e.g. to get the cmodel from a database adapter
     * or other implementations, use method <code>getConfigManger(String)</code>
     * in general.
     * 
     * 
     * @param aUri
     *            aUri to the requested <code>IConfigManager</code>
     * 
     * @param context
     *            the <code>IConfigClientContext</code>
     * 
     * @return the <code>IConfigManager</code>
     * 
     * @see com.torberel.config.fwk.IConfigManager
     */
    public com.torberel.config.fwk.IConfigManager getConfigManager(String aUri, com.torberel.config.fwk.IConfigClientContext context);

    /**
     * Gets the <code>IConfigManager</code> registered at the ConFW by the
     * sent String aUri. Useful e.g. to get the cmodel from a database adapter
     * or other implementations, use method <code>getConfigMangers(String)</code>
     * in general.
     * 
     * 
     * @param aUri
     *            aUri to the requested <code>IConfigManager</code>
     * 
     * @return the <code>IConfigManager</code>
     * 
     * @see com.torberel.config.fwk.IConfigManager
     */
    public com.torberel.config.fwk.IConfigManager getConfigManager(String aUri);

    /**
     * Gets all 'non hidden' <code>IConfigManager</code>s registered at the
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
     * Gets all 'non hidden' <code>IConfigManager</code>s registered at the
     * ConFW.
     * 
     * 
     * @return the <code>IConfigManager</code>s
     * 
     * @see com.torberel.config.fwk.IConfigManager
     */
    public com.torberel.config.fwk.IConfigManager[] getConfigManagers();

    /**
     * Takes a manager URI as a string, like getConfigManager(String). getConfigManagers here
     * returns only non-hidden managers, while IConfigurationAccess.getConfigManagers also returns
     * the hidden ones.
     */
    public boolean isInitialized(String uri);

    /**
     * Returns the <code>IConfigUriResolver</code> of the this
     * <code>IConfigurationService</code>.
     * <p>
     * Note that this resolver object should be used for optimized configuration
     * access, if manipulation or performance requirements are centered towards
     * <code>IConfigUri</code> and also, but not necessarily, context centered!
     * 
     * 
     * @param context
     *            in respect to the resolver has an internal id mapping cache.
     * 
     * @return the <code>IConfigUriResolver</code> representation
     * 
     * @see com.torberel.config.fwk.IConfigUriResolver
     */
    public IConfigUriResolver getConfigUriResolverInstance(IConfigClientContext context) throws InitialConfigException;

    /**
     * Returns the <code>IConfigEventService</code> that offers all functionality
     * reuqired for event registration.
     * <p>
     * Note that this event service should be used for event registration and de
     * registration. There are several convenience methods available to handle
     * the registration information in respect to dedicated plugins, configs,
     * properties, etc. And it is possible to register to all ConFW events,
     * directly. In addition, the event service offers a sophisticated naming
     * scheme to ease governance for (several) Engine frames.
     * 
     * 
     * @return the <code>IConfigEventService</code> representation
     * @throws InitialConfigException
     * 
     * @see com.torberel.config.event.IConfigEventService
     */
    public IConfigEventService getConfigEventServiceInstance() throws InitialConfigException;

}
