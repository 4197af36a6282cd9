package com.torberel.config.fwk;

/**
 * Common base of all tree items: each item knows its own URI and the resolver that interprets URIs
 * below it.
 */
public interface IConfigItem
{
    /**
     * Type key for plain items, the kind of value IConfigUriResolver takes to filter results.
     */
    public static final ConfigType ITEM = ConfigType.get("ITEM");

    /**
     * Returns the <code>IConfigUri</code> that references the
     * <code>IConfigItem</code> within the ConFW configuration tree.
     * 
     * 
     * @return the ConFW URI of the <code>IConfigItem</code>
     * 
     * @see com.torberel.config.fwk.IConfigUri
     */

    public IConfigUri getUri();

    /**
     * Returns the <code>IConfigUriResolver</code> of the
     * <code>IConfigItem</code> within the ConFW configuration tree.
     * <p>
     * Returned <code>IConfigUriResolver</code> can be a root resolver. In this
     * case the <code>IConfigUri</code> of all sub items are treated (and
     * resolved) as absolute ConFW URIs.
     * <p>
     * In opposite the resolver can be the resolver of its parent
     * <code>IConfigItem</code> treating the <code>IConfigUri</code>'s of
     * sub <code>IConfigItem</code>'s as relative URI's in respect to the
     * <code>IConfigUri</code> of itself.
     * 
     * 
     * @return the ConFW URI resolver
     * 
     * @see com.torberel.config.fwk.IConfigUri
     * @see com.torberel.config.fwk.IConfigUriResolver
     */
    public IConfigUriResolver getResolver();

}
