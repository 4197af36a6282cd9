/*
 * Resolves a CTP item's target path to a configurable and expands it into a list holding that
 * configurable followed by the configurables it references, down to the item's reference level.
 * getItemContent goes through getConfigurable and getItem, which builds a ConfigUri from the path
 * and resolves it with getItemType(). Subclasses reuse getItem with another item type and pass
 * arrays to addConfigurables, which appends each expansion to one shared result list. No
 * duplicates are removed here; CTPItem.computeContent skips paths it already knows.
 */
package com.sap.netweaver.config.service.transport;

import com.sap.tc.logging.Location;
import com.torberel.config.fwk.ConfigException;
import com.torberel.config.fwk.ConfigType;
import com.torberel.config.fwk.ConfigUri;
import com.torberel.config.fwk.IConfigItem;
import com.torberel.config.fwk.IConfigUri;
import com.torberel.config.fwk.IConfigUriResolver;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.config.fwk.IMutableConfigurable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CTPAdditionType extends CTPItemType {

    private static final Location LOC = Location.getLocation(CTPAdditionType.class);

    /**
     * Creates a CTPAdditionType for the specified type 
     * @param type The type for all CTPItems of this CTPItemType
     */
    protected CTPAdditionType (String type) {
        super(type);
    }
  
    protected CTPAdditionType() {
        // The default name "Configurable" is what toString returns and what CTPItemType.equals
        // compares.
        this("Configurable");
    }
        
    protected IConfigurable getConfigurable(IConfigUriResolver resolver, CTPItem item) throws ConfigException {
        // The cast holds because getItem asks for getItemType(), which here is
        // IConfigurable.CONFIGURABLE. The config class and plugin subclasses change that type, but
        // they also override getItemContent, so they never reach this method.
        return (IConfigurable)getItem(resolver, item.getTargetPath());
    }

    protected IConfigItem getItem(IConfigUriResolver resolver, String path) throws ConfigException {
        IConfigUri uri = new ConfigUri(path);
        // getItemType() is dispatched on the runtime class, so this same lookup fetches a config
        // class or a plugin in the subclasses.
        return resolver.getItem(uri, getItemType()); 
    }
    
    protected List getItemContent(IConfigUriResolver resolver, CTPItem ctpItem) throws ConfigException {
        return getConfigurables (getConfigurable(resolver, ctpItem), ctpItem.getReferenceLevel());
    }

    /**
     * Appends to result, in array order, each element followed by its references. A null array
     * leaves result unchanged, and a null element adds nothing because getConfigurables returns an
     * empty list for it.
     */
    protected void addConfigurables (IMutableConfigurable[] configurables, int referenceLevel, List result) throws ConfigException {
        final String METHOD = "addConfigurables";
        if (LOC.bePath())
            LOC.entering(METHOD, new Object[]{configurables, new Integer(referenceLevel), result});
        
        if (configurables != null) {
            LOC.infoT(METHOD, "Available configurables to add.");
            IMutableConfigurable conf = null;
            for (int i=0; i < configurables.length; ++i) {
                conf = configurables[i];
                // The result is never cleared. With two configurables and level 1, each adds
                // itself plus its referenced configurables after whatever the caller had already
                // put in the list.
                result.addAll(getConfigurables(conf, referenceLevel));
            }
        }
        else {
            LOC.infoT(METHOD, "No configurables to add.");
        }
        // The whole list is turned into a string only when info tracing is enabled.
        if (LOC.beInfo()) {
            String msg = "The added configurables: " + result.toString();
            LOC.infoT(METHOD, msg);
        }
        LOC.exiting(METHOD);
    }
    
    /**
     * Returns a new list each time. A null configurable gives an empty list, level 0 gives just
     * the configurable, and any other level adds its referenced configurables after it.
     */
    protected List getConfigurables (IConfigurable configurable, int referenceLevel) throws ConfigException {
        final String METHOD = "getConfigurables";
        if (LOC.bePath())
            LOC.entering(METHOD, new Object[]{configurable, new Integer(referenceLevel)});
        List result = new ArrayList (20);
        if (configurable != null) {
            LOC.infoT(METHOD, "The configurable exists.");
            result.add(configurable);
            if (referenceLevel!=0) {
                LOC.infoT(METHOD, "The depth to calc the c?nfigurables is " + Integer.toString(referenceLevel) + " .");
                IMutableConfigurable[] referencedConfigurables = configurable.getReferencedConfigurables(referenceLevel, null);
                result.addAll(Arrays.asList(referencedConfigurables));
            }
            else {
                LOC.infoT(METHOD, "The depth to calc the c?nfigurables is 0.");
            }
        }
        else {
            LOC.infoT(METHOD, "The configurable is null.");
        }
        LOC.exiting(METHOD, new Object[]{result});
        return result;
    }

    /**
     * Resolves the target path with the same item type that getItemContent uses.
     */
    protected IConfigItem getConfigItem(IConfigUriResolver resolver, CTPItem ctpItem) throws Exception {
        return getItem(resolver, ctpItem.getTargetPath());
    }

    protected ConfigType getItemType() {
        return IConfigurable.CONFIGURABLE;
    }
}
