package com.torberel.config.fwk;

import java.util.HashSet;

/**
 * Back-references held as URI strings; the HashSet return keeps each referencing URI at most once.
 */
public interface IReferable
{
    /**
     * returns a list of configurables that reference this configurable
     * 
     * @return a unique list of configurables
     */
    public HashSet<String> getReferencingConfigurableUris();

    /**
     * adds a referencing configurable
     * 
     * @param aReferencingConfigurableUri
     */
    public void addReferencingConfigurable(String aReferencingConfigurableUri);

    /**
     * removes a referencing configurable and sets the flags accordingly
     * 
     * @param aReferencingConfigurableUri
     */
    public void removeReferencingConfigurable(String aReferencingConfigurableUri);
}
