package com.sap.netweaver.config.service.transport;

import com.sap.tc.logging.Location;
import com.torberel.config.fwk.ConfigException;
import com.torberel.config.fwk.ConfigType;
import com.torberel.config.fwk.IConfigItem;
import com.torberel.config.fwk.IConfigUriResolver;

import java.util.List;

/**
 * The CTPItemType represents a template for a CTPItem and determines the content of a class of CTPItems. A client does
 * not instantiate CTPItemType classes itself. Instances can be retrieved for a given CTPItem (using ICTPItem.getType()). 
 * <p>
 * A particular CTPItemType belongs to a group of CTPItems (with the same configType, e.g. configurable, plugin).
 */
abstract class CTPItemType implements ICTPItemType {
  
    private static Location LOC = Location.getLocation(CTPItemType.class);
 
    protected String mm_type = null;
    
    /**
     * Creates a CTPItemType for the specified type.
     * @param type The type for all CTPItems of this CTPItemType
     */
    protected CTPItemType (String type) {
        mm_type = type;
    }
    
    /**
     * Gets the type used for CTPItems of this CTPItemType.
     */
    public String toString() {
        // The type name also serves as the key compared in equals.
        return mm_type;
    }   
    
    /**
     * Determines whether the specified ICTPItemType is equal to the current ICTPItemType
     * @param aType ICTPItemType to compare the ICTPItemType to
     * @return true if the specified ICTPItemType is equal to the current ICTPItemType; otherwise, false.
     */
    public boolean equals (ICTPItemType aType) {
        final String METHOD = "equals";
        LOC.entering(METHOD, new Object[]{aType});
        if (aType != null) {
            LOC.infoT(METHOD, "The specified CTPItem Type exists");
            // Equality is by type name only: two instances with the same name string are equal
            // whatever their class. mm_type must not be null here. Because the parameter is
            // ICTPItemType, calls through equals(Object) do not reach this method.
            boolean result = mm_type.equals (aType.toString());
            if (LOC.bePath())
                LOC.exiting(METHOD, new Object[]{new Boolean(result)});
            return result;
        }
        else {
            LOC.infoT(METHOD, "invalidCTPItem Type - null.");
            if (LOC.bePath())
                LOC.exiting(METHOD, new Object[]{Boolean.FALSE});
            return false;
        }
    }
        
    /**
     * Elements must be IConfigurable, because CTPItem.computeContent casts each one.
     */
    protected abstract List getItemContent(IConfigUriResolver resolver, CTPItem ctpItem) throws ConfigException;

    protected abstract IConfigItem getConfigItem(IConfigUriResolver resolver, CTPItem ctpItem) throws Exception;
    
    /**
     * Decides which kind of config item a target path is resolved as.
     */
    protected abstract ConfigType getItemType();
     
}
