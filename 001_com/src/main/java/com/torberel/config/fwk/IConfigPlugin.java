package com.torberel.config.fwk;

import java.util.HashMap;
import java.util.Map;

/**
 * A node of the plugin tree under a manager. It has a parent and children, owns config classes and
 * the configurables created from them, and answers text and info queries.
 */
public interface IConfigPlugin extends IConfigItem, ICheckable, ILockable, ITextProvider
{
    /**
     * Type key for plugins in resolver lookups.
     */
    public static final ConfigType PLUGIN = ConfigType.get("PLUGIN");

    public void check() throws InvalidCheckConfigException;

    public void checkWithWarning() throws InvalidCheckConfigException;

    /**
     * Info values are keyed by InfoToken, whose constants are listed in the nested class below.
     */
    public String getInfo(InfoToken token);

    public String getInfo(String token);

    /**
     * Returns true if a registration of the plugin is required.
     * 
     * @return true if the plugin needs a registration. Otherwise false.
     */
    public boolean isMonitored();

    public boolean isAdvanced();

    /**
     * Get the required interface name.
     * 
     * @return interface name
     */
    public String getName();

    /**
     * Returns the ConFW URI of
     * <code>IConfigPlugin</code>.
     * 
     * 
     * @return the ConFW URI of the <code>IConfigItem</code>
     * 
     * @see com.torberel.config.fwk.IConfigUri
     */
    public IConfigUri getUri();

    /**
     * Parent and child navigation; getChild takes the child's URI as a string.
     */
    public IConfigPlugin getParent() throws CannotAccessConfigException;

    public IConfigPlugin[] getChildren() throws CannotAccessConfigException;

    public IConfigPlugin getChild(String uri) throws CannotAccessConfigException;

    /**
     * Returns all config classes currently registered fro this plugin
     * 
     * @return an array of configclasses
     */
    public IConfigClass[] getConfigClasses() throws CannotAccessConfigException;

    /**
     * Returns the sub config classes of the given config class.
     * 
     * @param idName
     * @return an array of configclasses
     */
    public IConfigClass[] getSubConfigClasses(String idName) throws CannotAccessConfigException;

    /**
     * Looks up one class by URI string; getConfigClasses returns all classes registered for this
     * plugin.
     */
    public IConfigClass getConfigClass(String uri) throws CannotAccessConfigException;

    /**
     * When the IConfigPlugin is properly registered, this method returns an
     * array of all configurables stored on this configurationservice on behalf
     * of this plugin. Well, the content of this array may vary over time, since
     * these configurables can be shared with other IConfigPlugin extensions.
     * The caller has to ensure that the related IConfigClass is registered and
     * implementing properly the IConfigurable interfaces/services; otherwise an
     * error is thrown. We assume that all CIMs, defined and installed, have all
     * in common (name, id, obsolete, description, aliasName, type)
     * <p>
     * 
     * Each <code>IConfigurable</code> holds a reference to the on behalf this
     * service is required.
     * 
     * 
     * @param idName
     *            the name identifying a certain <code>IConfigurable</code> in
     *            respect to this <code>IConfigPlugin</code>
     * @param isStrict
     *            switch enforcing exact id name match
     * 
     * @see com.torberel.config.fwk.IConfigurable
     */
    public IMutableConfigurable[] getConfigurables(String idName, boolean isStrict) throws CannotAccessConfigException;

    /**
     * Returns the <code>IConfigurable</code>'s of this
     * <code>IConfigPlugin</code> that are registered at the
     * configurationservice.
     * <p>
     * The caller has to ensure that the related <code>IConfigClass</code> is
     * registered and implementing properly the <code>IConfigurable</code>
     * interface; otherwise an error is thrown.
     * 
     * 
     * @return array of <code>IConfigurable</code> containing all of the
     *         <code>IConfigurable</code>s referenced by this
     *         <code>IConfigPlugin</code>.
     */
    public IMutableConfigurable[] getConfigurables() throws CannotAccessConfigException;

    /**
     * Each <code>IConfigurable</code> holds a reference to the on behalf this
     * service is required.
     * 
     * 
     * @param idValue
     *            the value (id name & value) identifying a certain
     *            <code>IConfigurable</code> in respect to this
     *            <code>IConfigPlugin</code>
     * 
     * @return the <code>IConfigurable</code>
     * 
     * @see com.torberel.config.fwk.IConfigurable
     */
    public IMutableConfigurable getConfigurable(String idValue) throws CannotAccessConfigException;

    /**
     * Returns and locks the <code>IConfigurable</code> of this
     * <code>IConfigPlugin</code> that is registered at the
     * configurationservice and is referenced by id name only.
     * <p>
     * The caller has to provide the name, duration, and timeout of the lock. An
     * up happening lock exception must be handled by the caller as well.
     * <p>
     * The caller has to ensure that the related <code>IConfigClass</code> is
     * registered and implementing properly the <code>IConfigurable</code>
     * interface; otherwise an error is thrown.
     * 
     * 
     * @param idValue
     *            the name required to identify the
     *            <code>IConfigurable</code>
     * @param duration
     *            the duration for which the lock is valid
     * @param timeout
     *            the timeout to wait for another (foreign) lock to became free
     * 
     * @return the locked <code>IConfigurable</code>
     * @throws DependentLockConfigException
     * @throws AlreadyExistLockConfigException
     * 
     * @see com.torberel.config.fwk.IConfigurable
     */
    public IMutableConfigurable getAndLockConfigurable(String idValue, long duration, long timeout) throws CannotAccessConfigException,
            LockConfigException, AlreadyExistLockConfigException, DependentLockConfigException;

    /**
     * Creates a new <code>IConfigurable</code> with name/value pairs of this
     * <code>IConfigPlugin</code> and class provided as parameter. The
     * properties are not checked before creation - this has to be done by the
     * caller.
     * 
     * 
     * @param properties
     *            the property names and values of the object
     * @param aLabel
     *            the label of the object
     * 
     * @return the new locked <code>IConfigurable</code>
     * @throws InvalidCheckConfigException
     * @throws InternalConfigException
     * @throws InvalidEntryException
     * 
     * @see com.torberel.config.fwk.IConfigurable
     */
    public IMutableConfigurable createConfigurable(String className, Map properties, String aLabel) throws InvalidEntryException, InternalConfigException,
            InvalidCheckConfigException;

    /**
     * Adds a new <code>IMutableConfigurable</code> to this
     * <code>IConfigPlugin</code> and class provided as parameter. The
     * <code>IMutableConfigurable</code> is not checked before addition - this
     * has to be done by the caller
     * 
     * 
     * @param configurable
     *            the <code>IMutableConfigurable</code> to add
     * 
     * @return the added <code>IMutableConfigurable</code>
     * @throws InvalidLockException
     * @throws InternalConfigException
     * @throws InvalidEntryException
     * 
     * @see com.torberel.config.fwk.IMutableConfigurable
     */
    public IMutableConfigurable addConfigurable(IMutableConfigurable configurable) throws InternalConfigException, InvalidEntryException,
            InvalidLockException;

    /**
     * Replaces an existing <code>IMutableConfigurable</code> of this
     * <code>IConfigPlugin</code> by the sent <code>IMutableConfigurable</code>
     * which must be of the same <code>IConfigClass</code>. The
     * <code>IMutableConfigurable</code> is not checked before replacement - this
     * has to be done by the caller
     * 
     * 
     * @param configurable
     *            the <code>IMutableConfigurable</code> to replace the old
     *            <code>IConfigurable</code>
     * 
     * @return the replaced <code>IMutableConfigurable</code>
     * @throws InvalidLockException
     * @throws InternalConfigException
     * @throws InvalidEntryException
     * 
     * @see com.torberel.config.fwk.IMutableConfigurable
     */
    public IMutableConfigurable replaceConfigurable(IMutableConfigurable configurable) throws InternalConfigException, InvalidEntryException,
            InvalidLockException;

    /**
     * Removal, like add and replace, declares InvalidLockException, so the lock state matters for
     * every write.
     */
    public void removeConfigurable(IMutableConfigurable configurable) throws InternalConfigException, InvalidEntryException, InvalidLockException;

    public IConfigUri[] getImportedPlugins();

    public IConfigClientContext getContext();

    /**
     * Overload of createConfigurable that takes no class name.
     */
    public IMutableConfigurable createConfigurable(Map properties, String aLabel) throws InvalidEntryException, InternalConfigException,
            InvalidCheckConfigException;

    /**
     * 
     * @return true if this plugin is obsolete especially due to the fact that
     *         the frame (configuration) is ending
     */
    public boolean isObsolete();

    /**
     * returns a resource for this plugin
     * 
     * @param resTypeId
     *            the resource type id
     * @return the Config Resource of the resource type id
     */
    public IConfigResource getConfigResource(String resTypeId, IConfigResourceContext context) throws CannotAccessConfigException;

    /**
     * Interned set of info keys. get returns one shared instance per token string, so tokens
     * obtained from get can be compared with ==.
     */
    public static final class InfoToken extends Enumerate
    {
        private static final long serialVersionUID = 8565307223244657695L;

        /**
         * Must stay declared before the constants below. Static fields initialise in text order,
         * so otherwise get() would find tokens still null and throw NullPointerException during
         * class initialisation.
         */
        private static final HashMap<String,InfoToken> tokens = new HashMap<String, InfoToken>();

        public static final InfoToken PLUGIN_CLASS = get("plugin.class");

        public static final InfoToken PLUGIN_WATCH = get("plugin.watch");

        public static final InfoToken PLUGIN_QUEUE = get("plugin.queue");

        public static final InfoToken PLUGIN_AUDIT = get("plugin.audit");

        public static final InfoToken PLUGIN_SOURCE = get("plugin.source");

        public static final InfoToken PLUGIN_SOURCE_PREFERENCE = get("plugin.source_preference");

        public static final InfoToken IMPORTED_PLUGINS = get("plugin.import");

        public static final InfoToken HIDDEN_CONFIG_CLASSES = get("plugin.hidden.configclasses");

        public static final InfoToken HIDDEN_PLUGIN = get("plugin.hidden");

        public static final InfoToken MONITORED = get("plugin.monitored");

        public static final InfoToken SOURCE_META_ARCHIVE = get("plugin.source.cma");

        public static final InfoToken ADVANCED_PLUGIN = get("plugin.advanced");

        /**
         * Private, so get is the only way to create a token and no second instance for the same
         * string can appear.
         */
        private InfoToken(String token)
        {
            super(token);
        }

        public static synchronized InfoToken get(String token)
        {
            // A null token is never stored, so get(null) returns null.
            if (tokens.get(token) == null && token != null) {
                tokens.put(token, new InfoToken(token));
            }

            // Returns the stored instance, so repeated calls with "plugin.class" all yield
            // PLUGIN_CLASS.
            return tokens.get(token);
        }

    }

}
