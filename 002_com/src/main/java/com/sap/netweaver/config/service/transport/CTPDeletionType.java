/*
 * An item type for deletions that adds no configurables to the package content. It still resolves
 * the target path as a configurable, so the item's config object can be reached through
 * getConfigItem.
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

import java.util.ArrayList;
import java.util.List;

public class CTPDeletionType extends CTPItemType {

    private static final Location LOC = Location.getLocation(CTPDeletionType.class);

    /**
     * Creates a CTPDeletionType for the specified type 
     * @param type The type for all CTPItems of this CTPDeletionType
     */
    protected CTPDeletionType (String type) {
        super(type);
    }
  
    protected CTPDeletionType() {
        // The default name "Delete" is what toString returns and what CTPItemType.equals compares.
        this("Delete");
    }

    protected List getItemContent(IConfigUriResolver resolver, CTPItem ctpItem) throws ConfigException {
        // A new empty list on each call, so CTPItem.computeContent adds nothing to the known
        // content or paths for a deletion item.
        return new ArrayList ();
    }
  
    protected ConfigType getItemType() {
        return IConfigurable.CONFIGURABLE;
    }
    
    protected IConfigItem getConfigItem(IConfigUriResolver resolver, CTPItem ctpItem) throws Exception {
        final String METHOD = "getConfigItem";
        LOC.entering(METHOD, new Object[]{resolver, ctpItem});
        
        // This is the same lookup as CTPAdditionType.getItem, with entry and exit tracing. The
        // resolver's answer is returned unchanged.
        IConfigUri uri = new ConfigUri(ctpItem.getTargetPath());
        IConfigItem result = resolver.getItem(uri, getItemType());
        
        LOC.exiting(METHOD, new Object[]{result});
        return result;
    }
}
