package com.torberel.config.fwk;

/**
 * Top item of one configuration tree. It gives access to plugins and configurables by URI object
 * or URI string, with or without taking a lock.
 */
public interface IConfigManager extends IConfigItem, ICheckable, ILockable
{

    /**
     * Type key for managers in resolver lookups.
     */
    public static final ConfigType CONFIGMANAGER = ConfigType.get("CONFIGMANAGER");

    /**
     * Get the required interface name.
     * 
     * @return interface name
     */
    public String getId();

    /**
     * Returns the ConFW URI of
     * <code>IConfigManager</code> (this is actually scheme).
     * 
     * @return the ConFW URI of the <code>IConfigItem</code>
     * 
     * @see com.torberel.config.fwk.IConfigUri
     */
    public IConfigUri getUri();

    public IConfigPlugin[] getConfigPlugins() throws CannotAccessConfigException;

    /**
     * The IConfigUri and String overloads address the same plugin; the String form is documented
     * to return null when nothing matches.
     */
    public IConfigPlugin getConfigPlugin(IConfigUri uri) throws CannotAccessConfigException;

    /**
     * 
     * @param uri
     * @return the <code>IConfigPlugin</code> or null
     * @throws CannotAccessConfigException
     */
    public IConfigPlugin getConfigPlugin(String uri) throws CannotAccessConfigException;

    /**
     * is used to limit access
     * 
     * @return the Context of this configmanager
     */
    public IConfigClientContext getContext();

    public void check() throws InvalidCheckConfigException;

    public void checkWithWarning() throws InvalidCheckConfigException;

    /**
     * Fetches and locks in one call. duration and timeout mean the same as in ILockable.lock, and
     * failing to get the lock surfaces as one of the declared lock exceptions.
     */
    public IConfigPlugin getAndLockConfigPlugin(IConfigUri uri, long duration, long timeout) throws CannotAccessConfigException,
            LockConfigException, AlreadyExistLockConfigException, DependentLockConfigException;

    public IConfigPlugin getAndLockConfigPlugin(String uri, long duration, long timeout) throws CannotAccessConfigException,
            LockConfigException, AlreadyExistLockConfigException, DependentLockConfigException;

    public IConfigurable getConfigurable(IConfigUri uri) throws CannotAccessConfigException;

    public IConfigurable getConfigurable(String uri) throws CannotAccessConfigException;

    /**
     * Like getConfigurable, but returns the item locked; the same lock exceptions apply.
     */
    public IConfigurable getAndLockConfigurable(String uri, long duration, long timeout) throws CannotAccessConfigException, LockConfigException,
            AlreadyExistLockConfigException, DependentLockConfigException;

    public IConfigurable getAndLockConfigurable(IConfigUri uri, long duration, long timeout) throws CannotAccessConfigException, LockConfigException,
            AlreadyExistLockConfigException, DependentLockConfigException;

    /**
     * Returns the <code>IConfigUriResolver</code> of the
     * <code>IConfigManager</code> implementation
     * 
     */
    public IConfigUriResolver getUriResolver();

    /**
     * 
     * @return true if the configmanager is obsolete e.g caused by a shutdown of
     *         the configmanagers
     */
    public boolean isObsolete();

}
