package com.sap.netweaver.config.service.transport;

import java.util.List;

/**
 * Interface for custom resolver implementations.
 * 
 * <p>These resolvers will will be triggered at export time to resolve some variables information into 
 * the content of items that are to be exported into the CTP.</p>
 * 
 */
public interface ICustomReferenceResolver 
{
  /**
   * Resolves a <code>List</code> of references.
   * @param references The references to resolve (list of <code>ICTPItem</code>
   * instances).
   * @return The result of the resolution.
   * @throws Exception while resolving.
   * @see ICTPItem 
   */
  public List resolveReferences( List references ) throws Exception;

  /**
   * Returns the identifier of a resolver.
   * @return The resolver identifier.
   */
  public String getResolverId();
  
  /**
   * Returns the scope of a resolver.
   * @return The resolver scope.
   */
  public String getResolverScope();
  
  /**
   * Determines whether the resolver is to be applied on sub-classes or not.
   * @return <code>true</code> if the resolver applies to sub-classes aas well as the original class,
   * <code>false</code> if the resolver is to be applied on the original class exclusively.
   */
  public boolean applyOnSubclasses();
}
