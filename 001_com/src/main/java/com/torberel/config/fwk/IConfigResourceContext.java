package com.torberel.config.fwk;

/**
 * marking interface indicating that the object implementing this interface is a
 * container of context information
 */
public interface IConfigResourceContext
{

}
