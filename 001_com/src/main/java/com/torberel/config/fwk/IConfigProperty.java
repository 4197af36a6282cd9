package com.torberel.config.fwk;

/**
 * A named value inside a configurable. It can be read as the raw string or converted to an object
 * by its property type.
 */
public interface IConfigProperty extends IConfigItem
{
    /**
     * Type key for properties in resolver lookups.
     */
    public static final ConfigType PROPERTY = ConfigType.get("PROPERTY");

    /**
     * Returns the name of the <code>IConfigProperty</code>.
     * 
     * @return the name of the <code>IConfigProperty</code>.
     */
    public String getName();

    /**
     * Returns the property value as String. If the value must be converted to
     * an object (e.g. URL value), the user must do it on its own.
     * 
     * 
     * @return the <code>IConfigProperty</code>'s value as a string
     */
    public String getValueAsString();

    /**
     * Returns the property value as Object depending on its property type as
     * defined by the property class
     * 
     * 
     * @return the <code>IConfigProperty</code>'s value as an object
     * @throws ConfigTypeException
     */
    public Object getValueAsObject() throws ConfigTypeException;
}
