/*
 * Builds the configuration framework's access point over an application service context and hands
 * out one shared set of helpers. The constructor creates, in order, persistent storage, an event
 * proxy, a client context for the given service user, a single ConfigManager and a
 * ConfigUriResolver built over that same manager. Every getConfigManager variant and both
 * getConfigManagers methods return that one manager, whatever id or context is passed. The event
 * service and the read-only default client context are created lazily on first request. The
 * lifecycle methods have empty bodies, so all setup happens in the constructor.
 */
package com.torberel.config.fwk.data;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.security.api.IUser;
import com.torberel.config.event.ConfigEventService;
import com.torberel.config.event.EventProxy;
import com.torberel.config.event.IConfigEventService;
import com.torberel.config.fwk.IConfigClientContext;
import com.torberel.config.fwk.IConfigManager;
import com.torberel.config.fwk.IConfigUriResolver;
import com.torberel.config.fwk.IConfigurationAccess;
import com.torberel.config.fwk.InitialConfigException;
import com.torberel.config.fwk.meta.ConfigUriResolver;
import com.torberel.portal.prt.service.config.ConfigService;

public final class ConfigurationAccess implements IConfigurationAccess
{

  private static final String READ_ONLY_ACCESS    = "kmc-read-only-config-access";

  private ApplicationServiceContext mServiceContext;
  private IConfigManager            mConfigManager;
  private IUser                     mSrvUser;
  private IConfigClientContext      mConfigClientContext;
  private IConfigClientContext      mDefaultClientContext = null;
  private IConfigEventService       mEventService;
  private PersistentStorage         mPersistentStorage;
  private IConfigUriResolver        mUriResolver;
  private EventProxy                mEventProxy;
  private String                    mServerId;

  public ConfigurationAccess(ApplicationServiceContext sc, IUser user, String serverId) throws InitialConfigException
  {
    this.mServiceContext = sc;
    this.mSrvUser = user;
    try
    {
      this.mPersistentStorage = new PersistentStorage(sc);
      // The proxy receives this while mConfigClientContext, mConfigManager, mUriResolver and
      // mServerId are still null. Any exception from either constructor is rethrown as an
      // unchecked RuntimeException, not as InitialConfigException.
      this.mEventProxy = new EventProxy(sc, this);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
    // LockHelper reads this context's description through getIConfigClientContext as the fallback
    // user name when a thread carries no security principal.
    this.mConfigClientContext = IConfigClientContext.createNewerContext(this.mSrvUser);

    // one instance for all roots
    ConfigManager manager = new ConfigManager(this);

    mConfigManager = manager;
    // The resolver wraps the same manager instance that getConfigManager returns, so both see the
    // same state.
    mUriResolver = new ConfigUriResolver(manager);

    this.mServerId = serverId;

  }

  PersistentStorage getPersistentStorage()
  {
    return this.mPersistentStorage;
  }

  IConfigClientContext getIConfigClientContext()
  {
    return this.mConfigClientContext;
  }

  public void initialize() throws InitialConfigException
  {

  }

  public void terminate()
  {

  }

  /**
   * Not implemented.
   */
  public void initializeConfigManager(String rootPath) throws InitialConfigException
  {

  }

  /**
   * Not implemented.
   */
  public void terminateConfigManager(String id)
  {

  }

  /**
   * Not implemented.
   */
  public void clearCache() throws Exception
  {

  }

  /* (non-Javadoc)
   * @see com.torberel.config.fwk.IConfigurationAccess#getProperty(java.lang.String, java.lang.String)
   */
  public String getProperty(String name, String defaultValue)
  {
    // Values come from the service state of the context passed to the constructor, with
    // defaultValue as the fallback.
    return this.mServiceContext.getServiceState().getProperty(name, defaultValue);
  }

  /* (non-Javadoc)
   * @see com.torberel.config.fwk.IConfigurationAccess#getConfigManager(com.torberel.config.fwk.IConfigClientContext)
   */
  public IConfigManager getConfigManager(IConfigClientContext aContext)
  {
    return getConfigManager(null, aContext);
  }

  /* (non-Javadoc)
   * @see com.torberel.config.fwk.IConfigurationAccess#getConfigManager(java.lang.String, com.torberel.config.fwk.IConfigClientContext)
   */
  public IConfigManager getConfigManager(String id, IConfigClientContext context)
  {
    // Both arguments are ignored; the one manager from the constructor is returned.
    return mConfigManager;
  }

  /* (non-Javadoc)
   * @see com.torberel.config.fwk.IConfigurationAccess#getConfigManager(java.lang.String)
   */
  public IConfigManager getConfigManager(String id)
  {
    return getConfigManager(id, this.mDefaultClientContext);
  }

  /* (non-Javadoc)
   * @see com.torberel.config.fwk.IConfigurationAccess#getConfigManagers(com.torberel.config.fwk.IConfigClientContext)
   */
  public IConfigManager[] getConfigManagers(IConfigClientContext aContext)
  {
    // A new one-element array is built on each call, so a caller that changes it does not affect
    // later calls.
    return new IConfigManager[] { mConfigManager };
  }

  /* (non-Javadoc)
   * @see com.torberel.config.fwk.IConfigurationAccess#getConfigManagers()
   */
  public IConfigManager[] getConfigManagers()
  {
    return new IConfigManager[] { mConfigManager };
  }

  /**
   * Not implemented; always returns true.
   */
  public boolean isInitialized(String id)
  {
    return true;
  }

  /* (non-Javadoc)
   * @see com.torberel.config.fwk.IConfigurationAccess#getConfigUriResolverInstance(com.torberel.config.fwk.IConfigClientContext)
   */
  public IConfigUriResolver getConfigUriResolverInstance(IConfigClientContext context) throws InitialConfigException
  {
    return mUriResolver;
  }

  /* (non-Javadoc)
   * @see com.torberel.config.fwk.IConfigurationAccess#getConfigEventServiceInstance()
   */
  public IConfigEventService getConfigEventServiceInstance() throws InitialConfigException
  {
    if (mEventService == null)
    {
      // Created on the first request with this as its access, then reused by later calls.
      mEventService = new ConfigEventService(this);
    }
    return mEventService;
  }

  /* (non-Javadoc)
   * @see com.torberel.config.fwk.IConfigurationAccess#getConfigUriResolverInstance()
   */
  public IConfigUriResolver getConfigUriResolverInstance()
  {
    return mUriResolver;
  }

  /* (non-Javadoc)
   * @see com.torberel.config.fwk.IConfigurationAccess#getServerId()
   */
  public String getServerId()
  {
    return mServerId;
  }

  /* (non-Javadoc)
   * @see com.torberel.config.fwk.IConfigurationAccess#getApplicationServiceContext()
   */
  public ApplicationServiceContext getApplicationServiceContext()
  {
    return this.mServiceContext;
  }

  protected synchronized IConfigClientContext getDefaultClientContext()
  {
    if (mDefaultClientContext == null)
    {
      // The context has no user and carries the read-only access marker; it is built once and then
      // reused. The method is synchronized, so two threads get the same instance.
      mDefaultClientContext = IConfigClientContext.createNewerContext(null, READ_ONLY_ACCESS);
    }
    return mDefaultClientContext;
  }

  public ConfigManager getConfigManager()
  {
    // The cast holds because the constructor always stores a ConfigManager in this field.
    return (ConfigManager)mConfigManager;
  }

  public String getConfigPath()
  {
    // The path comes from the portal ConfigService singleton, not from any state of this instance.
    return ConfigService.getConfigService().getConfigPath();
  }

  public EventProxy getEventProxy()
  {
    return this.mEventProxy;
  }
}
