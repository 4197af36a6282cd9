package com.sap.netweaver.config.service.transport;

import com.sap.tc.logging.Location;
import com.torberel.config.fwk.ConfigException;
import com.torberel.config.fwk.ConfigType;
import com.torberel.config.fwk.IConfigItem;
import com.torberel.config.fwk.IConfigUriResolver;
import com.torberel.config.fwk.IConfigurable;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Describes one package entry: target path, item type and expansion flags. Its content is computed
 * by its CTPItemType.
 */
public class CTPItem implements ICTPItem {

    private static Location LOC = Location.getLocation(CTPItem.class);

    private long mm_creationTime = System.currentTimeMillis();
    private String mm_id = null;
    private String mm_targetPath = null;    
    private CTPItemType mm_type = null;
    private boolean mm_isExplicit = false;
    private boolean mm_includeSubPlugins = false;
    private boolean mm_includeSubClasses = false;
    private int mm_refLevel = 0;
    
    /**
     * Values are stored as given, without checks. A refLevel of 0 means no referenced
     * configurables are added; any other value is passed on to getReferencedConfigurables.
     */
    protected CTPItem (String id, String target, CTPItemType type, boolean isExplicit, boolean subPlugins, boolean subClasses, int refLevel) {
        final String METHOD = "CTPItem";
        if (LOC.bePath()) {
            LOC.entering(METHOD, new Object[]{id, target, type, new Boolean(isExplicit), new Boolean(subPlugins), new Boolean(subClasses), new Integer(refLevel)});
        }
        mm_id = id;
        mm_targetPath=target;
        mm_type=type;
        mm_isExplicit = isExplicit;
        mm_includeSubClasses = subClasses;
        mm_includeSubPlugins = subPlugins;
        mm_refLevel = refLevel;
        LOC.exiting(METHOD);
    }
    
    /**
     *  Gets the id of the CTPItem
     */
    public String getId() {
        return mm_id;
    }
    
    /**
     * Gets the creationTime of the CTPItem (unix format -milliseconds since 1970, January 1-). 
     */
    public long getCreationTime() {
        return mm_creationTime;
    }
    
    /**
     * Determines if the CTPItem was explicity referenced within the CTP or if it is a result of an implicitly triggered computation.
     * Returns true if the CTPItem was explicitly referenced in the CTP and false otherwise. 
     */
    public boolean isExplicit() {
        return mm_isExplicit;
    }
    
    /**
     * Gets the path identifying the target CTPObject. 
     */
    public String getTargetPath() {
        return mm_targetPath;        
    }
    
    /**
     * Gets the CTPItemType of the item.
     */
    public ICTPItemType getType()  {
        return mm_type;        
    }
    
    /**
     * Gets the reference level for this item at time of creation of this CTP
     */
    public int getReferenceLevel()  {
        return mm_refLevel;        
    }
    
    /**
     * Determines if subPlugins should be included when computing the fully recursive 
     * CTPItem content if this CTPItem references a plugin. 
     * This flag only has an effect if the CTPItem references a plugin and the explicitly
     * referenced plugin has children.
     * <p>
     * Example: The CTP references the plugin 'child' (as a transport item), this plugin has two children
     * pluginA and pluginB. pluginA has one child, pluginChild1 , pluginB has no children
     *      <blockquote><pre>
     *          child
     *          + pluginA
     *            + pluginChild1
     *          + pluginB   
     *      </pre></blockquote>
     * Setting this flag to false for the item 'child' means that only the plugin 'child' (without any
     * of its children) will be exported. Setting the flag to true means that the plugins pluginA,
     * pluginChild1 and pluginB will be exported. If this flag (includeSubPlugins) is true, the
     * flag 'includeSubClasses' should also be true.
     * 
     * This flag has no effect if the CTPItem does not reference a plugin.
     */
    public boolean includeSubPlugins() {
        return mm_includeSubPlugins;        
    }
    
    /**
     * Determines if subClasses should be included when computing the fully recursive 
     * CTPItem content if this CTPItem references a config class. 
     * This flag only has an effect if the CTPItem references a config class and this
     * config class has subclasses.
     * 
     * This flag has no effect if the CTPItem does not reference a config class.
     */
    public boolean includeSubClasses() {
        return mm_includeSubClasses;
    }
    
    /**
     * @see com.sap.netweaver.config.service.transport.ICTPItem#getConfigItem()
     */
    public IConfigItem getConfigItem(IConfigUriResolver resolver) throws Exception {
        // the CTPItemType knows what exact config-object a path refers to
        return mm_type.getConfigItem(resolver,this);        
    }
    
    /**
     * @see com.sap.netweaver.config.service.transport.ICTPItem#getItemType()
     */
    public ConfigType getItemType() {
        // Delegates to the item type, so mm_type must be set.
        return mm_type.getItemType();
    }
    
    /**
     * Merges this item's content into knownContent and knownPaths, which the caller shares across
     * items. An entry is added only if its URI path is not yet known, so the first item to reach a
     * path wins and first-appearance order is kept. Example: content A,B followed by B,C yields
     * A,B,C.
     */
    protected void computeContent (IConfigUriResolver resolver, List knownContent, Set knownPaths) throws ConfigException {
        final String METHOD = "computeContent";
        LOC.entering(METHOD, new Object[]{resolver, knownContent, knownPaths});
        List newConfigruables = mm_type.getItemContent(resolver, this);
        Iterator it = newConfigruables.iterator();
        IConfigurable toAdd = null;
        String path = null;
        while (it.hasNext()) {
            // Every element must be an IConfigurable, or the cast fails with a ClassCastException.
            toAdd = (IConfigurable)it.next();
            // todo: instanceof IMutableConfigurable
            path = toAdd.getUri().getPath();
            if (!knownPaths.contains(path)) {
                // Both collections are updated together so that they stay in step.
                knownPaths.add(path);
                knownContent.add (toAdd);
            }
        }
        if (LOC.beInfo()) {
            String msg = "konwn paths: " + knownPaths.toString() + ", known content: " + knownContent.toString();
            LOC.infoT(METHOD, msg);
        }
        LOC.exiting(METHOD);
    }
    
}
