package com.torberel.config.fwk;

/**
 * This interface defines configurable specific check (for hooking configurable
 * classes).
 * <p>
 * Every <code>IConfigurable</code> implementation can implement this
 * interface in order to hook the configurable check method. If this is done the
 * default properties check will not be invoked.
 * <p>
 * 
 * <code>IConfigurable</code>'s are not recommended to implement this
 * interface.
 * 
 * 
 */
public interface IConfigurableChecker
{

    /**
     * Checks the passed <code>IConfigurable</code>.
     * 
     * @param configurable
     *            The <code>IConfigurable</code> to check
     * 
     * @throws InvalidCheckConfigException
     *             in case of any check error
     * 
     */
    public void check(IConfigurable configurable) throws InvalidCheckConfigException;

}
