package com.torberel.config.fwk;

/**
 * Obtained from IConfigPlugin.getConfigResource by resource type id; setContext attaches the
 * caller's context data.
 */
public interface IConfigResource
{

    /**
     * sets the context for this configresource
     * 
     * @param context
     *            the context that is attachted to this configresource
     */
    public void setContext(IConfigResourceContext context);

}
