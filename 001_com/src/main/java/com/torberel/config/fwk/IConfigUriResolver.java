package com.torberel.config.fwk;

/**
 * Turns config URIs into items. getItem and the single-type resolve return null when nothing
 * matches, while the array-returning resolve variants return an empty array, so callers check
 * length rather than null. getItem and resolve do not follow compound URIs recursively;
 * resolveDomain is meant to resolve a configuration stub completely. Type arguments filter by the
 * ConfigType keys the item interfaces declare, such as IConfigurable.CONFIGURABLE.
 */
public interface IConfigUriResolver
{
    /**
     * Returns the <code>IConfigItem</code> representation of the sent
     * <code>IConfigUri</code>
     * 
     * @param uri
     *            that references an <code>IConfigItem</code>
     * 
     * @return the resolved <code>IConfigItem</code>, or <code>null</code>
     */
    IConfigItem getItem(IConfigUri uri);

    /**
     * Returns the <code>IConfigItem</code> representation of the sent
     * <code>IConfigUri</code> if of specified item type
     * <p>
     * Note, this method does not recursively resolve compound URIs.
     * 
     * @param uri
     *            that points to an <code>IConfigItem</code>
     * @param type
     *            of tje resolved <code>IConfigItem</code>
     * 
     * @return the referenced and typed <code>IConfigItem</code>
     */
    IConfigItem getItem(IConfigUri uri, ConfigType type);

    /**
     * Returns the <code>IConfigItem</code> representation of the sent
     * <code>IConfigUri</code> if of specified item type
     * <p>
     * The resolver may include navigation and abstraction service, which
     * resolves abstract URIs into concrete stuff
     * <p>
     * 
     * @param uri
     *            that points to an <code>IConfigItem</code>
     * @param type
     *            to match the resolved <code>IConfigItem</code>
     * 
     * @return the referenced <code>IConfigItem</code> to match the type, or
     *         <code>null</code>
     */
    IConfigItem resolve(IConfigUri uri, ConfigType type);

    /**
     * Returns the array of <code>IConfigItem</code>'s referenced by the sent
     * <code>IConfigUri</code> if of specified item type
     * <p>
     * Note, this method does not recursively resolve compound URIs.
     * 
     * @param uri
     *            that points to an <code>IConfigItem</code>
     * @param type
     *            to match the resolved <code>IConfigItem</code>'s
     * 
     * @return the array of referenced <code>IConfigItem</code>'s matching the
     *         type, or empty array
     */
    IConfigItem[] resolve(IConfigUri uri, ConfigType[] type);

    /**
     * Returns the array of <code>IConfigItem</code>'s referenced by the sent
     * <code>IConfigUri</code>
     * <p>
     * Note, this method does not recursively resolve compound URIs.
     * 
     * 
     * @param uri
     *            that points to an <code>IConfigItem</code>
     * 
     * @return the array of referenced <code>IConfigItem</code>'s, or empty
     *         array
     */
    IConfigItem[] resolve(IConfigUri uri);

    /**
     * Returns the <code>IConfigItem</code> representation of the sent
     * <code>IConfigUri</code> if of specified item type
     * <p>
     * The method shall ensure a configuration stub to be resolved completely
     * and avoids unnecessary overhead.
     * <p>
     * The resolver may include navigation and abstraction service, which
     * resolves abstract URIs into concrete stuff
     * 
     * @param type
     *            to match the resolved <code>IConfigItem</code>
     * 
     * @return the referenced <code>IConfigItem</code> matching the type, or
     *         <code>null</code>
     */
    IConfigItem[] resolveDomain(IConfigUri uri, ConfigType type);

    /**
     * Returns the array of <code>IConfigItem</code>'s referenced by the sent
     * <code>IConfigUri</code> if of specified item type
     * <p>
     * The method shall ensure a configuration stub to be resolved completely
     * and avoids unnecessary overhead.
     * 
     * @param uri
     *            that points to an <code>IConfigItem</code>
     * @param type
     *            to match the resolved <code>IConfigItem</code>
     * 
     * @return the array of referenced <code>IConfigItem</code>'s matching the
     *         type, or empty array
     */
    IConfigItem[] resolveDomain(IConfigUri uri, ConfigType[] type);

    /**
     * Returns the array of <code>IConfigItem</code>'s referenced by the sent
     * <code>IConfigUri</code>
     * <p>
     * The method shall ensure a configuration stub to be resolved completely
     * and avoids unnecessary overhead.
     * 
     * 
     * @param uri
     *            that points to an <code>IConfigItem</code>
     * 
     * @return the array of referenced <code>IConfigItem</code>'s, or empty
     *         array
     */
    IConfigItem[] resolveDomain(IConfigUri uri);

}
