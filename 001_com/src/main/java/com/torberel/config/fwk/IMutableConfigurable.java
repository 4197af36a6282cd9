package com.torberel.config.fwk;

/**
 * Adds no methods. It types the configurables a plugin hands out from create, add and replace.
 */
public interface IMutableConfigurable extends IConfigurable
{

    // all methods defined in parent interfaces

}
