/*
 * Expands a CTP item that names a plugin into that plugin's configurables and, when
 * includeSubPlugins is set, those of every descendant plugin. The result list is created once in
 * getItemContent and passed through the recursion. Each plugin's configurables are expanded with
 * the item's reference level through addConfigurables. A missing plugin yields an empty list.
 */
package com.sap.netweaver.config.service.transport;

import com.sap.tc.logging.Location;
import com.torberel.config.fwk.ConfigException;
import com.torberel.config.fwk.ConfigType;
import com.torberel.config.fwk.IConfigPlugin;
import com.torberel.config.fwk.IConfigUriResolver;
import com.torberel.config.fwk.IMutableConfigurable;

import java.util.ArrayList;
import java.util.List;

public class CTPConfigPluginType extends CTPAdditionType {

    private static final Location LOC = Location.getLocation(CTPConfigPluginType.class);

    public CTPConfigPluginType(String type) {
        super(type);
    }
  
    public CTPConfigPluginType() {
        this("Config Plugin");
    }
        
  
    protected List getItemContent(IConfigUriResolver resolver, CTPItem ctpItem) throws ConfigException {
        final String METHOD = "getItemContent";
        LOC.entering(METHOD, new Object[]{resolver, ctpItem});

        // The capacity of 100 is only a sizing hint.
        List result = new ArrayList(100);

        IConfigPlugin plugin = (IConfigPlugin)getItem(resolver, ctpItem.getTargetPath());
        if (plugin != null) {
            LOC.infoT(METHOD, "The plugin exists.");
            getConfigurables (plugin, ctpItem, result);
        }
        else {
            LOC.debugT(METHOD, "The plugin is null.");
        }

        LOC.exiting(METHOD, new Object[]{result});
        return result;
    }
  
  
    /**
     * Handles a plugin before its children, depth first. For child with pluginA (which has
     * pluginChild1) and pluginB, the order is child, pluginA, pluginChild1, pluginB.
     */
    private void getConfigurables (IConfigPlugin plugin, CTPItem ctpItem, List result) throws ConfigException {
        final String METHOD = "getConfigurables";
        LOC.entering(METHOD, new Object[]{plugin, ctpItem, result});
        IMutableConfigurable[] configurables = plugin.getConfigurables();
        addConfigurables(configurables, ctpItem.getReferenceLevel(), result);
        // The flag is read from the same item at every depth, so it applies to the whole subtree.
        if (ctpItem.includeSubPlugins()) {
            LOC.infoT(METHOD, "Include the subplugins.");
            IConfigPlugin[] children = plugin.getChildren();
            // Null or empty children end the recursion for this branch.
            if (children != null && children.length > 0) {
                LOC.infoT(METHOD, "Available children.");
                for (int i=0; i < children.length; ++i) {
                    getConfigurables(children[i], ctpItem, result);
                }
            }
            else {
                LOC.infoT(METHOD, "No children.");
            }
        }
        else
            LOC.infoT(METHOD, "Skip the subplugins.");
        
        LOC.exiting(METHOD);
    }

    protected ConfigType getItemType() {
        return IConfigPlugin.PLUGIN;
    }
}
