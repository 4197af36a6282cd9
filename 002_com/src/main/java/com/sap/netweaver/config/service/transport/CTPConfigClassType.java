/*
 * Expands a CTP item that names a config class into the configurables of that class. It resolves
 * the class from the target path, finds the plugin at the base of the class's URI, and asks that
 * plugin for the configurables of the class name. Each one is expanded with the item's reference
 * level through addConfigurables. A missing class or plugin yields an empty list, not an
 * exception.
 */
package com.sap.netweaver.config.service.transport;

import com.sap.tc.logging.Location;
import com.torberel.config.fwk.ConfigException;
import com.torberel.config.fwk.ConfigType;
import com.torberel.config.fwk.IConfigClass;
import com.torberel.config.fwk.IConfigPlugin;
import com.torberel.config.fwk.IConfigUriResolver;
import com.torberel.config.fwk.IMutableConfigurable;

import java.util.ArrayList;
import java.util.List;

public class CTPConfigClassType extends CTPAdditionType {

    private static final Location LOC = Location.getLocation(CTPConfigClassType.class);

    public CTPConfigClassType(String type) {
        super(type);
    }
  
    public CTPConfigClassType() {
        this("Config Class");
    }
        
  
    protected List getItemContent(IConfigUriResolver resolver, CTPItem ctpItem) throws ConfigException {
        final String METHOD = "getItemContent";
        LOC.entering(METHOD, new Object[]{resolver, ctpItem});

        List result = new ArrayList (20);

        IConfigClass cc = (IConfigClass)getItem(resolver, ctpItem.getTargetPath());
        if (cc != null) {
            LOC.infoT(METHOD, "The config class exists.");
            // The plugin is looked up at the base of the class URI, so the class path must sit
            // under a path that resolves as a PLUGIN.
            IConfigPlugin plugin = (IConfigPlugin)resolver.getItem(cc.getUri().getBase(), IConfigPlugin.PLUGIN);
            if (plugin != null) {
                LOC.infoT(METHOD, "The plugin is retreived successfully.");
                // includeSubClasses decides whether configurables of subclasses are returned as
                // well.
                IMutableConfigurable[] configurables = plugin.getConfigurables(cc.getName(), ctpItem.includeSubClasses());
                addConfigurables(configurables, ctpItem.getReferenceLevel(), result);
            }
            else {
                LOC.infoT(METHOD, "The plugin is null.");
            }
        }
        else {
            LOC.debugT(METHOD, "The config class is null.");
        }

        LOC.exiting(METHOD, new Object[]{result});
        return result;
    }

    /**
     * Makes getItem and getConfigItem resolve the target path as a config class.
     */
    protected ConfigType getItemType() {
        return IConfigClass.CONFIGCLASS;
    }
}
