package com.torberel.config.fwk;

/**
 * Writable property. Per its contract, setValue on a property that is not locked leaves the value
 * unchanged. doClone returns a locked copy.
 */
public interface IMutableConfigProperty extends IConfigProperty
{
    /**
     * Sets the property value. Note that not locked <code>IConfigProperty</code>'s
     * will not be changed.
     * 
     * 
     * @param newValue
     *            the new value of the property
     * 
     * @throws InvalidEntryException
     */
    public void setValue(String newValue) throws InvalidEntryException, InvalidCheckConfigException, InvalidLockException;

    /**
     * Sets the property value. Note that not locked <code>IConfigProperty</code>'s
     * will not be changed.
     * 
     * 
     * @param newValue
     *            the new value of the property
     * 
     * @throws InvalidEntryException
     */
    public void setValue(Object newValue) throws InvalidEntryException, InvalidCheckConfigException, InvalidLockException;

    /**
     * Returns the locked <code>IConfigProperty</code>s. Note that not locked
     * <code>IConfigProperty</code>'s can not be changed.
     * 
     * 
     * @return locked <code>IConfigProperty</code>
     */
    public IMutableConfigProperty doClone() throws ConfigException;

}
