package com.torberel.config.fwk;

import java.util.Collection;
import java.util.Map;

/**
 * A stored configuration object of one config class inside a plugin. It is lockable and checkable,
 * and it carries write and delete restrictions. Its identity is the ID property, named by
 * getIdName and valued by getIdValue.
 */
public interface IConfigurable extends ILockable, ICheckable, IConfigItem, IConfigRestrictedAccess
{
    /**
     * Type key for configurables in resolver lookups.
     */
    public static final ConfigType CONFIGURABLE = ConfigType.get("CONFIGURABLE");

    /**
     * the getUri method returns the unique and complete Uri relative to the
     * configuration manager of the configurable, ie. {scheme:}[authority]
     * /{plugin-name}/{configurable-id}
     * 
     * @return the Uri of the configurable
     */
    public IConfigUri getUri();

    /**
     * Returns the name of the ID property. Get a value from the underlying
     * manager according to a given key (propertyName). The method looks for the
     * key under class and superclass.
     * 
     * @return the value the configured property
     * 
     */
    public String getIdName();

    /**
     * Returns the value of the ID property. Get a value from the underlying
     * manager according to a given key (propertyName). The method looks for the
     * key under class and superclass.
     * 
     * @return the value the configured property
     * 
     */
    public String getIdValue();

    /**
     * Returns the array of strings representing the propertynames defined for
     * this class.
     * 
     */
    public String[] getPropertyNames();

    /**
     * Checks whether the value of the named property is resolved.
     * 
     * @param propertyName
     * @return true if the property value is resolved
     */
    public boolean isPropertyValueResolved(String propertyName);

    /**
     * Returns the properties of this configurable as name/value map.
     * 
     * @return the configured properties
     * 
     */
    public Map<String, String> getProperties(boolean creationMode);

    /**
     * Raw counterpart of getProperties(boolean), taking the same creationMode switch.
     */
    public Map<String, String> getRawProperties(boolean creationMode);

    public Map<String, String> getPlaceholderProperties();

    /**
     * Every setter declares InvalidLockException and InvalidCheckConfigException, so writes depend
     * on lock state and may be rejected by a check. The raw Map type means keys and values are not
     * type-checked at compile time.
     */
    public void setProperties(Map properties) throws InvalidEntryException, InvalidCheckConfigException, InvalidLockException;

    /**
     * Returns the value of the property keyed with the given name.
     * 
     * @return the value the configured property
     * 
     */
    public String getPropertyValue(String propertyName);

    /**
     * Raw counterpart of getPropertyValue.
     */
    public String getRawPropertyValue(String propertyName);

    /**
     * Returns the value of the property associated with the key as <code>Object</code> 
     * of corresponding class as setup in property type
     * 
     * @return the value the configured property
     * 
     */
    public Object getPropertyValueAsObject(String propertyName);

    /**
     * Returns the <code>ConfigClass</code> associated to this
     * <code>IConfigurable</code> instance.
     * 
     * @return the config class of this configurable
     * 
     */
    public IConfigClass getConfigClass();

    /**
     * Returns the <code>IConfigPlugin</code> associated to this
     * <code>IConfigurable</code> instance.
     * 
     * @return the plugin of this configurable
     * 
     */
    public IConfigPlugin getConfigPlugin();

    /**
     * String overload; the Object overload below takes a value typed by the property type.
     */
    public void setPropertyValue(String propertyName, String propertyValue) throws InvalidEntryException, InvalidCheckConfigException, InvalidLockException;

    /**
     * Sets the value of the configuration object's property.
     * <p>
     * 
     * @param <code>propertyName</code> the name of the property
     * @param <code>propertyValue</code> the new value of the property
     * 
     */
    public void setPropertyValue(String propertyName, Object propertyValue) throws InvalidEntryException, InvalidCheckConfigException, InvalidLockException;

    /**
     * Clones the <code>IConfigurable</code> and returns a copy that has a
     * changed id and is not locked by the user. Note that in general the
     * <code>IConfigurable</code> must be polymorphic in respect to this method.
     * 
     * 
     * @param aNewId
     *            the id of the new <code>IConfigurable</code>
     * 
     * @throws ConfigException
     * 
     */
    public IMutableConfigurable doClone(String aNewId) throws ConfigException;

    /**
     * is used to limit configurable access
     * 
     * @return the Context of this configurable
     */
    public IConfigClientContext getContext();

    /**
     * 
     * @return whether the configurable is obsolete
     */
    public boolean isObsolete();

    /**
     * returns the owner of a configurable
     * 
     * @return the owner of the configurable
     */
    public String getOwner();

    /**
     * sets the owner of a configurable
     * 
     * @param owner
     *            the owner to be set
     */
    public void setOwner(String owner);

    /**
     * The ID property as an item. setId changes it and is subject to the same lock and check
     * exceptions as other writes.
     */
    public IConfigProperty getId();

    public IConfigProperty[] getProperties();

    public IConfigProperty getProperty(String name);

    public void setId(String name) throws InvalidEntryException, InvalidCheckConfigException, InvalidLockException;

    public IMutableConfigProperty[] getMutableProperties();

    public IMutableConfigurable[] getReferencedConfigurables(int depth, Collection<IConfigUri> missingConfigurables) throws ConfigException;

    /**
     * Array overload of setProperties; it declares the same exceptions as the Map form.
     */
    public void setProperties(IConfigProperty[] properties) throws InvalidEntryException, InvalidCheckConfigException, InvalidLockException;

    /**
     * 
     * @param propertyName
     * @return the mutable property or null
     */
    public IMutableConfigProperty getMutableProperty(String propertyName);
}
