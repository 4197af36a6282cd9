/*
 * Keeps a transport package as a configurable in the "/system/transport" plugin and builds and
 * writes the package's content. The package's "items" property lists the ids of item configurables
 * joined by separators. The add methods check each request against that stored list, turn each
 * configurable, class, plugin or deletion URI into an item through the factory, and send all of
 * them through persist(List), which first creates the item configurables and then appends their
 * ids to the list while holding a lock. getParameters reloads the stored properties on every call
 * and refreshes the owner, creation time and private flag held in fields, which getOwnerId and
 * isPrivate return without reloading. getContent lets each item add its referenced configurables,
 * then asks the transport service's custom resolvers for more, with one shared set of paths
 * preventing repeats; finalize has the factory write that content to a stream and by default
 * deletes the package.
 */
package com.sap.netweaver.config.service.transport;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.config.fwk.ConfigException;
import com.torberel.config.fwk.ConfigUri;
import com.torberel.config.fwk.Configuration;
import com.torberel.config.fwk.IConfigClass;
import com.torberel.config.fwk.IConfigClientContext;
import com.torberel.config.fwk.IConfigItem;
import com.torberel.config.fwk.IConfigManager;
import com.torberel.config.fwk.IConfigPlugin;
import com.torberel.config.fwk.IConfigUri;
import com.torberel.config.fwk.IConfigUriResolver;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.config.fwk.IMutableConfigurable;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This is the default transport package implementation calculating the desired content of a transport package.
 *  
 */
public class CTP implements IConfigTransportPackage, ICTPConstants {

    /**
     * Client context used for every transport plugin lookup, for the owner check in canUpdate and
     * as the modifiedBy value written by touch and updateParameters. The constructor reads its id
     * at once, so it must not be null.
     */
    private IConfigClientContext mm_currentUser = null;

    /**
     * Set once by the constructor and only handed out through isCurrentlyExplicit.
     */
    private boolean mm_isExplicit = false;

    /**
     * Shared factory that creates items and item ids, loads the stored parameters, lists the
     * items, writes the content and deletes the package.
     */
    private CTPFactory mm_factory = CTPFactory.getInstance();

    /**
     * Source of the custom reference resolvers consulted at the end of getContent.
     */
    private ConfigTransportService mm_transportService = null;

    /**
     * Encoded id: it names the package configurable in the transport plugin and is passed to the
     * factory when item ids are built.
     */
    private String mm_id = null;

    /**
     * Decoded form of mm_id, filled on the first getId call and reused afterwards.
     */
    private String mm_decodedId = null;

    /**
     * Starts as the current user's id and is overwritten from the stored "ownerId" property on
     * each getParameters call, so it becomes null if that property is missing.
     */
    private String mm_ownerId = null;

    /**
     * The value -1 means not loaded yet; getParameters parses "creationTime" only while the field
     * still holds -1, so a failed parse leaves -1 and is tried again on the next call.
     */
    private long mm_creationTime = -1l;

    /**
     * False until getParameters has run; Boolean.valueOf yields true only for the string "true" in
     * any case, so a missing or other "restricted" value reads as false.
     */
    private boolean mm_isPrivate = false;

    /**
     * At construction this is the caller's map with defaults added; after each getParameters call
     * it is the map loaded by the factory.
     */
    private Map mm_parameters = new HashMap();
    
    /**
     * Opaque object that is only stored here and returned by getExtraParams.
     */
    private Object mm_extraParams = null;
    
    /**
     * Package-visible, so other classes in the package can set it; it starts false and is reported
     * by isRestartRequired.
     */
    boolean mm_requiresRestart = false;

    private static final Location loc = Location.getLocation(CTP.class);

    /**
     * Stores the identity and the caller; the protected constructor delegates here and then
     * installs the parameters.
     */
    private CTP(String id, ConfigTransportService cts, IConfigClientContext aUser, boolean explicit) {
        final String METHOD = "CTP";
        if (loc.bePath()) {
            loc.entering(METHOD, new Object[] { id, cts, aUser, new Boolean(explicit)});
        }

        mm_id = id;
        mm_transportService = cts;
        mm_currentUser = aUser;
        // Throws NullPointerException when aUser is null, because the owner id is read
        // immediately.
        mm_ownerId = mm_currentUser.getConfigClientId();
        mm_isExplicit = explicit;

        loc.exiting(METHOD);
    }

    /**
     * The given map is kept by reference, not copied, so the defaults added by updateParameters
     * are written into the caller's own map; a null map fails there with NullPointerException.
     */
    protected CTP(String id, ConfigTransportService cts, IConfigClientContext aUser, boolean explicit, Map parameters) {
        this(id, cts, aUser, explicit);

        final String METHOD = "CTP";
        if (loc.bePath()) {
            loc.entering(METHOD, new Object[] { cts, aUser, new Boolean(explicit), parameters});
        }

        mm_parameters = parameters;

        // Adds creationTime, updateTime, modifiedBy and type only where they are missing;
        // persist() later copies this map into the stored package configurable.
        updateParameters();

        loc.exiting(METHOD);
    }

    
    /**
     * Stores any object for later retrieval through getExtraParams.
     */
    public void setExtraParams(Object someParams) {
        mm_extraParams = someParams;
    }
    
    /**
     * Reports the package-visible restart flag without reloading anything.
     */
    public boolean isRestartRequired() {
        
        return mm_requiresRestart;
    }
    
    
    /**
     * {@inheritDoc}
     */
    public Map getParameters() {
        // Every call fetches the properties from the factory, so every getter built on it costs a
        // lookup. Any exception is logged and swallowed, and the method then returns whatever map
        // is held at that point.
        final String METHOD = "getParameters";
        loc.entering(METHOD);

        try {
            loc.infoT(METHOD, "Retreive the CTP properties.");
            mm_parameters = getCTPProperties();

            loc.infoT(METHOD, "Retreive the owner ID.");
            // The owner id always follows the store, so getOwnerId and canUpdate see the stored
            // owner once this has run.
            mm_ownerId = (String) mm_parameters.get("ownerId");

            // The creation time is parsed only once per instance; after a successful parse later
            // reloads leave the field alone.
            if (mm_creationTime == -1l) {
                loc.infoT(METHOD, "The creation time is not initialized -> init it!");
                try {
                    // Long.parseLong rejects a missing value with NumberFormatException as well,
                    // so an absent property is logged and the field stays at -1; the string "42"
                    // would give 42.
                    mm_creationTime = Long.parseLong((String) mm_parameters.get("creationTime"));
                } catch (NumberFormatException nfe) {
                    String errMsg = "getParameters: A problem occurred while getting the creation time of: " + mm_id;
                    loc.traceThrowableT(Severity.ERROR, errMsg, nfe);
                }
            } else {
                loc.infoT(METHOD, "The creation time has been initialized.");
            }

            // Refreshed on every call, unlike the creation time; "true" makes the package private
            // and anything else makes it public.
            mm_isPrivate = Boolean.valueOf((String) mm_parameters.get("restricted")).booleanValue();

        } catch (Exception e) {
            String errMsg = "getParameters: A problem occurred while getting the properties of: " + mm_id;
            loc.traceThrowableT(Severity.ERROR, errMsg, e);
        }
        loc.exiting(METHOD, new Object[] { mm_parameters});
        return mm_parameters;
    }

    /**
     * {@inheritDoc}
     */
    public String getId() {
        final String METHOD = "getId";
        loc.entering(METHOD);

        // Decoding happens lazily once, since mm_id never changes after construction.
        if (mm_decodedId == null) {
            loc.infoT(METHOD, "First initialization of the decode ID.");
            mm_decodedId = IdEscaper.decode(mm_id);
        }
        loc.exiting(METHOD, new Object[] { mm_decodedId});
        return mm_decodedId;
    }

    /**
     * {@inheritDoc}
     */
    public String getOwnerId() {
        // Returns the field as last refreshed, so before any getParameters call it is the id of
        // the user who created this instance.
        return mm_ownerId;
    }

    /**
     * {@inheritDoc}
     */
    public String getDescription() {
        // Reloads the stored properties and returns "description", which is null when the property
        // is absent.
        return (String) getParameters().get("description");
    }

    /**
     * {@inheritDoc}
     */
    public void setDescription(String newDescription) throws ConfigException {
        // Locks the stored package configurable, stamps it with touch, sets the description,
        // writes it back and unlocks it in the finally block.
        final String METHOD = "setDescription";
        loc.entering(METHOD, new Object[] { newDescription});

        IConfigPlugin transportPlugin = getTransportPlugin();
        IMutableConfigurable ctpConf = null;

        // A null description is stored as an empty string, so the property is always written.
        if (newDescription == null) {

            loc.debugT(METHOD, "The specified new descirption is null. Set it to empty string.");
            newDescription = "";
        }

        try {
            loc.infoT(METHOD, "Get and lock the configurable with id: " + mm_id);

            // If the lock cannot be obtained within the default wait this throws, ctpConf stays
            // null and the finally block has nothing to unlock.
            ctpConf = transportPlugin.getAndLockConfigurable(mm_id, DEFAULT_LOCK, DEFAULT_WAIT);

            // Stamping before the write keeps updateTime and modifiedBy in step with the
            // description change in a single replace.
            touch(ctpConf);

            loc.infoT(METHOD, "Set property value");

            ctpConf.setPropertyValue("description", newDescription);

            loc.infoT(METHOD, "Replace configurable.");

            transportPlugin.replaceConfigurable(ctpConf);

        } finally {
            // Unlocks even when setting or replacing fails, so a failed update never leaves the
            // package locked.
            if (ctpConf != null) {
                loc.infoT(METHOD, "The ctp configurable is not null, so unlock it.");
                ctpConf.unlock();
            } else {
                loc.infoT(METHOD, "The ctp configurable is null.");
            }
        }

        loc.exiting(METHOD);
    }

    /**
     * {@inheritDoc}
     */
    public long getCreationTime() {
        // The stored creation time is parsed by getParameters, so it is loaded before it is read.
        getParameters();
        return mm_creationTime;
    }

    /**
     * {@inheritDoc}
     */
    public long getLastModificationTime() {
        final String METHOD = "getLastModificationTime";
        loc.entering(METHOD);

        // Zero is returned whenever the update time is missing, empty or not a number.
        long result = 0l;

        String updateTime = (String) getParameters().get("updateTime");

        // A null or empty value is only logged; "123" yields 123, while "abc" is logged as a
        // warning and yields 0.
        if (updateTime == null || updateTime.length() == 0) {
            loc.debugT(METHOD, "Invalid update time: " + updateTime);
        } else {
            loc.infoT(METHOD, "The update time is not null or 0.");
            try {
                result = Long.parseLong(updateTime);
            } catch (NumberFormatException e) {
                String errMsg = "getLastModificationTime: A problem occurred while getting the update time of: "
                        + mm_id;
                loc.traceThrowableT(Severity.WARNING, errMsg, e);
            }
        }

        if (loc.bePath()) {
            loc.exiting(METHOD, new Object[] { new Long(result)});
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public String getLastModifiedBy() {
        // Reloads the properties and returns the stored "modifiedBy", which touch and
        // updateParameters set from the current user.
        return (String) getParameters().get("modifiedBy");
    }

    /**
     * {@inheritDoc}
     */
    public boolean isPrivate() {
        // Reads the flag as of the last getParameters call, with no reload.
        return mm_isPrivate;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isEmpty() {
        // True when the stored item list is missing, empty or holds only separators, since
        // getItemIds then yields no tokens.
        return getItemIds().size() == 0;
    }

    /**
     * {@inheritDoc}
     */
    public void add(IConfigurable configurable) throws ConfigException {
        // Reference level 0 is the default for all single-argument add overloads.
        add(configurable, 0);
    }

    /**
     * {@inheritDoc}
     */
    public void add(List configurables) throws ConfigException {
        add(configurables, 0);
    }

    /**
     * {@inheritDoc}
     */
    public void add(List configurables, int refLevel) throws ConfigException {
        // Order matters: duplicates by URI path are dropped first, then configurables already in
        // the package, and only the rest are turned into items and stored in one batch. The given
        // list is changed in place through Iterator.remove, so it must be a modifiable list.
        final String METHOD = "add";
        if (loc.bePath()) {
            loc.entering(METHOD, new Object[] { configurables, new Integer(refLevel)});
        }

        // With x at "/a", y at "/a" and z at "/b", the list becomes x and z: the first occurrence
        // of a path wins.
        purgeDuplicates(configurables);

        removeExistingItems(configurables);

        // One persist call for the whole batch means one lock and one update of the stored item
        // list.
        persistConfigurables(configurables, refLevel);

        loc.exiting(METHOD);
    }

    /**
     * {@inheritDoc}
     */
    public void add(IConfigurable configurable, int refLevel) throws ConfigException {
        final String METHOD = "add";
        if (loc.bePath()) {
            loc.entering(METHOD, new Object[] { configurable, new Integer(refLevel)});
        }

        // A configurable whose item id is already in the stored list is silently skipped, so
        // adding it twice has no effect.
        if (isItemNew(configurable)) {
            loc.infoT(METHOD, "The specified configurable is a new item, so persist it.");
            persist(configurable, refLevel);
        } else {
            loc.infoT(METHOD, "The specified configurable is not a new one.");
        }

        loc.exiting(METHOD);
    }

    /**
     * {@inheritDoc}
     */
    public void registerDeletion(IConfigUri configurableToDelete) throws ConfigException {
        // No check against existing items is made here; the URI alone is turned into an item and
        // stored.
        persist(configurableToDelete);
    }

    /**
     * {@inheritDoc}
     */
    public void add(IConfigClass configClass) throws ConfigException {
        add(configClass, 0);
    }

    /**
     * {@inheritDoc}
     */
    public void add(IConfigClass configClass, int refLevel) throws ConfigException {
        // Subclasses are left out unless the three-argument form asks for them.
        add(configClass, refLevel, false);
    }

    /**
     * {@inheritDoc}
     */
    public void add(IConfigClass configClass, int refLevel, boolean includeSubClasses) throws ConfigException {
        final String METHOD = "add";
        if (loc.bePath()) {
            loc.entering(METHOD, new Object[] { configClass, new Integer(refLevel), new Boolean(includeSubClasses)});
        }

        // Same duplicate check as for configurables: an item id computed from the class URI is
        // looked up in the stored list.
        if (isItemNew(configClass)) {
            loc.infoT(METHOD, "The specified config class is a new item, so persist it.");
            persist(configClass, refLevel, includeSubClasses);
        } else {
            loc.infoT(METHOD, "The specified config class is not a new one.");
        }

        loc.exiting(METHOD);
    }

    /**
     * {@inheritDoc}
     */
    public void add(IConfigPlugin plugin) throws ConfigException {
        add(plugin, 0);
    }

    /**
     * {@inheritDoc}
     */
    public void add(IConfigPlugin plugin, int refLevel) throws ConfigException {
        // Sub-plugins are left out unless the three-argument form asks for them.
        add(plugin, refLevel, false);
    }

    /**
     * {@inheritDoc}
     */
    public void add(IConfigPlugin plugin, int refLevel, boolean includeSubPlugins) throws ConfigException {

        final String METHOD = "add";
        if (loc.bePath()) {
            loc.entering(METHOD, new Object[] { plugin, new Integer(refLevel), new Boolean(includeSubPlugins)});
        }

        // An already listed plugin is skipped without error.
        if (isItemNew(plugin)) {
            loc.infoT(METHOD, "The specified plugin is a new item, so persist it.");
            persist(plugin, refLevel, includeSubPlugins);
        } else {
            loc.infoT(METHOD, "The specified plugin is not a new one.");
        }

        loc.exiting(METHOD);
    }

    /**
     * {@inheritDoc}
     */
    public void removeItem(ICTPItem toRemove) throws ConfigException {
        // Only the item's id is used, so any item carrying a listed id removes that entry.
        removeItem(toRemove.getId());
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void removeItem(String idToRemove) throws ConfigException {
        // The id is taken out of the package's list before the item configurable is deleted, so
        // the list stops referring to the item first; if the delete then fails, the item
        // configurable remains but is no longer listed.
        final String METHOD = "removeItem";
        loc.entering(METHOD, new Object[] { idToRemove});

        removeReference(idToRemove);

        deleteItem(idToRemove);

        loc.exiting(METHOD);
    }

    /**
     * {@inheritDoc}
     */
    public void clear() throws ConfigException {
        // The ids are read once up front, and each removal locks and rewrites the package again;
        // the first failing removal throws and leaves the remaining items in place.
        Iterator ids = getItemIds().iterator();
        while (ids.hasNext()) {
            removeItem((String) ids.next());
        }
    }

    /**
     * {@inheritDoc}
     */
    public List getItems() throws ConfigException {
        // The factory builds the item objects for this package; getItem and getContent cast them
        // to CTPItem.
        return mm_factory.getItems(this);
    }

    /**
     * {@inheritDoc}
     */
    public ICTPItem getItem(String itemId) throws ConfigException {
        // Linear scan over freshly built items, comparing ids with equals; a null or unknown id
        // returns null.
        final String METHOD = "getItem";
        loc.entering(METHOD, new Object[] { itemId});

        Iterator items = getItems().iterator();
        CTPItem item = null;
        while (items.hasNext()) {
            item = (CTPItem) items.next();

            if (item.getId().equals(itemId)) {
                loc.infoT(METHOD, "A matching CTPItem has been found.");
                loc.exiting(METHOD, new Object[] { item});
                return item;
            }
        }
        loc.infoT(METHOD, "No matching CTPItem has been found.");
        loc.exiting(METHOD, new Object[] { null});
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public List getItemIds() {
        // Splits the stored "items" property on commas; StringTokenizer skips empty tokens, so
        // "a,,b" gives the two ids a and b and an empty or missing property gives an empty list.
        final String METHOD = "getItemIds";
        loc.entering(METHOD);

        List result = new ArrayList(20);

        String items = (String) getParameters().get("items");
        if (items == null || items.length() <= 0) {
            loc.infoT(METHOD, "No items.");
        } else {
            loc.infoT(METHOD, "Available items, so process them.");
            StringTokenizer tokenizer = new StringTokenizer(items, ",", false);
            while (tokenizer.hasMoreTokens()) {
                result.add(tokenizer.nextToken());
            }
        }
        loc.exiting(METHOD, new Object[] { result});
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public List getContent() throws ConfigException {
        final String METHOD = "getContent";
        loc.entering(METHOD);

        // The list collects the content and the set holds the paths already collected; both are
        // shared by all items and by the custom resolvers.
        List result = new ArrayList();
        Set paths = new HashSet();

        Iterator items = getItems().iterator();
        CTPItem item = null;
        IConfigPlugin tp = getTransportPlugin();
        IConfigUriResolver resolver = tp.getResolver();
        // Iterate over each referenced item and collect links to referenced configurations.
        while (items.hasNext()) {
            item = (CTPItem) items.next();
            // Every item receives the same list and path set, so later items and the custom
            // resolvers work on what earlier items added.
            item.computeContent(resolver, result, paths);
        }
        // Compute objects referenced by custom resolvers
        computeCustomReferences(result, paths);

        loc.exiting(METHOD, new Object[] { result});
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public List getConfigurablesToDelete() {

        // Each call returns a new empty list.
        return new ArrayList();
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void finalize(OutputStream transportPackage) throws Exception {
        // This is an overload taking a stream, not the no-argument Object.finalize hook; it writes
        // the content and then deletes the package.
        finalize(transportPackage, true);
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void finalize(OutputStream transportPackage, boolean deleteCTP) throws Exception {
        final String METHOD = "finalize";
        if (loc.bePath()) {
            loc.entering(METHOD, new Object[] { transportPackage, new Boolean(deleteCTP)});
        }

        // If writing fails the exception propagates and the package is not deleted.
        mm_factory.writeContent(this, transportPackage);

        if (deleteCTP) {
            loc.infoT(METHOD, "Delete the CPT.");
            // A failed delete is logged only, so the caller sees success once the content has been
            // written even if the package remains stored.
            try {
                mm_factory.delete(this);
            } catch (Exception e) {
                String errMsg = "finalize: The information related to the CTP: " + getId() + " could not be deleted.";
                loc.traceThrowableT(Severity.ERROR, errMsg, e);
            }
        } else {
            loc.infoT(METHOD, "Don't delete the CPT.");
        }

        loc.exiting(METHOD);
    }

    
    /**
     * Lets code in subclasses or in the package read the object set through setExtraParams.
     */
    protected Object getExtraParams() {
        return mm_extraParams;
    }
    
    protected boolean isCurrentlyExplicit() {
        return mm_isExplicit;
    }

    /**
     * Returns the encoded id under which the package is stored, unlike getId, which returns the
     * decoded form.
     */
    public String getInternalId() {
        return mm_id;
    }

    /**
     * Creates and adds the stored package configurable of type "CTP". The parameters are copied so
     * that "id" and "ownerId" go into the stored properties without being added to mm_parameters.
     * No lock is taken here.
     */
    protected void persist() throws ConfigException {

        final String METHOD = "persist";
        loc.entering(METHOD);

        IConfigPlugin transportPlugin = getTransportPlugin();

        Map props = new HashMap(mm_parameters);
        props.put("id", mm_id);
        props.put("ownerId", mm_ownerId);
        IMutableConfigurable conf = transportPlugin.createConfigurable(props, "CTP");
        conf = transportPlugin.addConfigurable(conf);

        loc.exiting(METHOD);
    }

    /**
     * Public packages can be updated by anyone; a private one only by the user whose client id
     * equals the owner id, and never by a null user. With owner "u1" and user "u2" the result is
     * false. Privacy is read as of the last getParameters call.
     */
    protected boolean canUpdate(IConfigClientContext aUser) {
        final String METHOD = "canUpdate";
        loc.entering(METHOD, new Object[] { aUser});

        if (isPrivate()) {
            loc.infoT(METHOD, "private CTP");

            if (aUser == null) {
                loc.debugT(METHOD, "The specified user is null.");
                if (loc.bePath()) {
                    loc.exiting(METHOD, new Object[] { Boolean.FALSE});
                }
                return false;
            } else {
                loc.debugT(METHOD, "The specified user is valid.");
                boolean result = aUser.getConfigClientId().equals(mm_ownerId);
                if (loc.bePath()) {
                    loc.exiting(METHOD, new Object[] { new Boolean(result)});
                }
                return result;
            }
        } else {
            loc.infoT(METHOD, "The CTP is not private.");

            if (loc.bePath()) {
                loc.exiting(METHOD, new Object[] { Boolean.TRUE});
            }
            return true;
        }
    }

    /**
     * Checks the user this instance was created for.
     */
    protected boolean canUpdate() {
        return canUpdate(mm_currentUser);
    }

    protected IConfigClientContext getCurrentUser() {
        return mm_currentUser;
    }

    /**
     * Remove duplicated configurables from this list.
     * 
     * @param originalConfigurables
     *            a list of configurables
     */
    private void purgeDuplicates(List originalConfigurables) {
        // A HashSet sized to the list with load factor 1 holds all the paths without rehashing.
        // The first configurable with a given path is kept and each later one is removed in place
        // with a warning.
        final String METHOD = "purgeDuplicates";
        loc.entering(METHOD, new Object[] { originalConfigurables});

        Set uris = new HashSet(originalConfigurables.size(), 1f);
        Iterator it = originalConfigurables.iterator();
        IConfigurable conf = null;
        String uriPath = null;
        while (it.hasNext()) {
            conf = (IConfigurable) it.next();
            uriPath = conf.getUri().getPath();
            if (!uris.contains(uriPath)) {
                uris.add(uriPath);
            } else {
                if (loc.beWarning()) {
                    String msg = "Removed duplicated configurable from CTP: " + uriPath;
                    loc.warningT(METHOD, msg);
                }
                it.remove();
            }
        }
        loc.exiting(METHOD);
    }

    /**
     * Remove those items from the given configurables list that already exist in this
     * CTP.
     * 
     * @param configurables
     *            a list of configurables.
     * @throws ConfigException
     *             if we cannot remove the existing items.
     */
    private void removeExistingItems(List configurables) throws ConfigException {
        final String METHOD = "removeExistingItems";
        loc.entering(METHOD, new Object[] { configurables});

        // The stored ids are loaded once for the whole list instead of once per configurable.
        List existingIds = getItemIds();

        Iterator it = configurables.iterator();
        while (it.hasNext()) {
            // Uses the same item id scheme as isItemNew, built from the package id and the
            // configurable's URI, so the two checks agree on what counts as existing.
            if (existingIds.contains(mm_factory.createItemId(mm_id, ((IConfigurable) it.next()).getUri()))) {
                it.remove();
            }
        }
        if (loc.beInfo()) {
            String msg = "The list with configurables, after removing the existing items: " + configurables.toString();
            loc.infoT(METHOD, msg);
        }
        loc.exiting(METHOD);
    }

    /**
     * Builds every item first and then stores them all with a single persist call.
     */
    private void persistConfigurables(List configurables, int refLevel) throws ConfigException {
        final String METHOD = "persistConfigurables";
        if (loc.bePath()) {
            loc.entering(METHOD, new Object[] { configurables, new Integer(refLevel)});
        }
        // Sized to the input, since one item is created per configurable.
        List items = new ArrayList(configurables.size());

        Iterator it = configurables.iterator();
        while (it.hasNext()) {
            items.add(mm_factory.createItem(this, (IConfigurable) it.next(), refLevel));
        }
        if (loc.beInfo()) {
            String msg = "The list with persisted configurables: " + items.toString();
            loc.infoT(METHOD, msg);
        }

        persist(items);

        loc.exiting(METHOD);
    }

    /**
     * Single-configurable form: one item is built and passed on as a one-element batch.
     */
    private void persist(IConfigurable configurable, int refLevel) throws ConfigException {
        final String METHOD = "persist";
        if (loc.bePath()) {
            loc.entering(METHOD, new Object[] { configurable, new Integer(refLevel)});
        }

        ICTPItem item = mm_factory.createItem(this, configurable, refLevel);
        persist(item);
        loc.exiting(METHOD);
    }

    /**
     * Builds an item from a bare URI, as used by registerDeletion.
     */
    private void persist(IConfigUri uri) throws ConfigException {
        final String METHOD = "persist";
        loc.entering(METHOD, new Object[] { uri});

        ICTPItem item = mm_factory.createItem(this, uri);
        persist(item);
        loc.exiting(METHOD);
    }

    /**
     * The subclass flag is handed to the factory and later stored as "includeSubClasses" by
     * createMap.
     */
    private void persist(IConfigClass configClass, int refLevel, boolean subClasses) throws ConfigException {
        final String METHOD = "persist";
        if (loc.bePath()) {
            loc.entering(METHOD, new Object[] { configClass, new Integer(refLevel), new Boolean(subClasses)});
        }

        ICTPItem item = mm_factory.createItem(this, configClass, refLevel, subClasses);
        persist(item);
        loc.exiting(METHOD);
    }

    /**
     * The sub-plugin flag is handed to the factory and later stored as "includeSubPlugins" by
     * createMap.
     */
    private void persist(IConfigPlugin plugin, int refLevel, boolean subPlugins) throws ConfigException {

        final String METHOD = "persist";
        if (loc.bePath()) {
            loc.entering(METHOD, new Object[] { plugin, new Integer(refLevel), new Boolean(subPlugins)});
        }

        ICTPItem item = mm_factory.createItem(this, plugin, refLevel, subPlugins);
        persist(item);
        loc.exiting(METHOD);
    }

    /**
     * The plugin is looked up again on each call through the config manager of the current user; a
     * lookup failure surfaces as ConfigException to the caller.
     */
    private IConfigPlugin getTransportPlugin() throws ConfigException {
        final String METHOD = "getTransportPlugin";
        loc.entering(METHOD);

        IConfigManager cm = Configuration.getInstance().getConfigManager(mm_currentUser);
        IConfigPlugin result = cm.getConfigPlugin("/system/transport");

        loc.exiting(METHOD, new Object[] { result});
        return result;
    }

    /**
     * Wraps one item in a modifiable list, because the batch persist removes items whose creation
     * fails.
     */
    private void persist(ICTPItem item) throws ConfigException {
        final String METHOD = "persist";
        loc.entering(METHOD, new Object[] { item});

        List items = new ArrayList();
        items.add(item);
        persist(items);

        loc.exiting(METHOD);
    }

    /**
     * Adds one "CTPItem" configurable per item, built from createMap. A failing item is removed
     * from the given list and its exception collected, so afterwards the list holds only the items
     * that were created; the collected exceptions are returned rather than thrown.
     */
    private List createItems(List items, IConfigPlugin transportPlugin) {
        final String METHOD = "createItems";
        loc.entering(METHOD, new Object[] { items, transportPlugin});

        Iterator it = items.iterator();
        Map props = null;
        List exceptions = new ArrayList(items.size());
        while (it.hasNext()) {
            try {
                props = createMap((ICTPItem) it.next());
                IMutableConfigurable conf = transportPlugin.createConfigurable(props, "CTPItem");
                conf = transportPlugin.addConfigurable(conf);
            } catch (ConfigException ce) {
                // The message reads the id from the property map of the failing item.
                String errMsg = "createItems: The CTP Item: " + props.get("id") + " could not be created.";
                loc.traceThrowableT(Severity.ERROR, errMsg, ce);

                exceptions.add(ce);
                it.remove();
            }
        }
        loc.exiting(METHOD, new Object[] { exceptions});
        return exceptions;
    }

    /**
     * Synchronized core of every add: create the item configurables, then append their ids to the
     * package's "items" list under a lock, and finally throw whatever was collected. Creating the
     * items before listing them means that the list only ever gains ids of items that exist.
     */
    private synchronized void persist(List items) throws ConfigException {
        final String METHOD = "persist";
        loc.entering(METHOD, new Object[] { items});

        IConfigPlugin transportPlugin = getTransportPlugin();
        IMutableConfigurable ctpConf = null;

        boolean shouldUnlock = false;

        try {
            loc.infoT(METHOD, "Creae exceptions items.");
            // From here on, items holds only the successfully created items.
            List exceptions = createItems(items, transportPlugin);

            // When every item failed there is nothing to list, but the collected exceptions are
            // still thrown below.
            if (items.size() > 0) {
                loc.infoT(METHOD, "Available items.");
                try {
                    ctpConf = transportPlugin.getConfigurable(mm_id);

                    // If this caller already holds the lock, as when a locking operation calls in
                    // here, the lock is neither taken again nor released at the end.
                    if (ctpConf.isLockedByMe()) {
                        loc.infoT(METHOD, "The CTPs configuration is locked by me.");
                        shouldUnlock = false;

                    } else {
                        loc.infoT(METHOD, "The CTPs configuration is not locked by me. Apply default lock.");
                        ctpConf.lock(DEFAULT_LOCK, DEFAULT_WAIT);
                        shouldUnlock = true;
                    }

                    // The new ids are appended to the list as read under the lock, so concurrent
                    // additions are not lost.
                    String newItemIds = computeRef(ctpConf, items);
                    ctpConf.setPropertyValue("items", newItemIds);
                    // The package is stamped in the same write that adds the ids.
                    touch(ctpConf);
                    transportPlugin.replaceConfigurable(ctpConf);
                } catch (ConfigException ce) {
                    String errMsg = "persist: a problem occurred when we replaced the configurable.";
                    loc.traceThrowableT(Severity.WARNING, errMsg, ce);
                    exceptions.add(ce);
                    purgeItems(items, exceptions);
                }
            } else {
                loc.infoT(METHOD, "No item left.");
            }

            loc.infoT(METHOD, "Handle exceptions.");
            // Throws after all other work; the finally block still releases a lock taken here.
            handleExceptions(exceptions);
        } finally {
            // Only a lock acquired in this call is released.
            if (ctpConf != null && shouldUnlock) {
                loc.infoT(METHOD, "unlock the CTP configuration.");
                ctpConf.unlock();
            }
        }
        loc.exiting(METHOD);
    }

    /**
     * Cleanup after a failed list update: re-reads the stored "items" list and deletes each item
     * configurable whose id is not part of it. Lookup failures are added to the caller's exception
     * list.
     */
    private void purgeItems(List items, List exceptions) {
        final String METHOD = "purgeItems";
        loc.entering(METHOD, new Object[] { items, exceptions});

        Iterator it = items.iterator();
        IConfigPlugin tp = null;
        IConfigurable ctpConf = null;
        String persistedIds = null;

        try {
            // A failed lookup leaves tp null, and the next block then leaves persistedIds null.
            tp = getTransportPlugin();
        } catch (ConfigException ce) {
            String errMsg = "purgeItems: error while retreiving the transport plugin.";
            loc.traceThrowableT(Severity.ERROR, errMsg, ce);
            exceptions.add(ce);
        }

        try {
            // If the plugin or the configurable cannot be read, the persisted list counts as empty
            // and every item in the list is deleted.
            if (tp != null) {
                ctpConf = tp.getConfigurable(getInternalId());
                persistedIds = ctpConf.getPropertyValue("items");
            }
        } catch (ConfigException ce) {
            String errMsg = "purgeItems: error while retreiving the conifgurable.";
            loc.traceThrowableT(Severity.ERROR, errMsg, ce);
            persistedIds = "";
            exceptions.add(ce);
        }

        String itemId = null;
        while (it.hasNext()) {
            itemId = ((CTPItem) it.next()).getId();
            // An item is kept when its id is a whole element of the stored comma list. Items whose
            // ids never reached the list are deleted, so no item configurable is left without a
            // reference.
            if (persistedIds == null
                    || (SEPARATOR + persistedIds + SEPARATOR).indexOf(SEPARATOR + itemId + SEPARATOR) == -1) {
                try {
                    // A failed delete is only logged and not added to the exceptions, so it does
                    // not change what persist throws.
                    deleteItem(itemId);
                } catch (ConfigException ce) {
                    String errMsg = "purgeItems: We could not remove the CTP Item " + itemId + ".";
                    loc.traceThrowableT(Severity.ERROR, errMsg, ce);
                }
            }
        }
        loc.exiting(METHOD);
    }

    /**
     * No exceptions means a normal return; exactly one is rethrown unchanged; two or more are
     * wrapped in a single ConfigException that carries all of them, so three failures surface as
     * one summary.
     */
    private void handleExceptions(List exceptions) throws ConfigException {

        final String METHOD = "handleExceptions";
        loc.entering(METHOD, new Object[] { exceptions});

        int size = exceptions.size();
        if (size > 0) {
            loc.infoT(METHOD, "Available exceptions.");
            if (size == 1) {
                loc.infoT(METHOD, "Only one exception.");
                ConfigException ce = (ConfigException) exceptions.get(0);
                loc.throwing(ce);
                throw ce;
            } else {

                String msg = "Several (at least 2) problems occurred when updating the CTP.";
                loc.infoT(METHOD, msg);
                // The array has exactly the list's size, so toArray fills it instead of allocating
                // another.
                Exception[] ex = new Exception[size];
                ConfigException summary = new ConfigException(msg, (Exception[]) exceptions.toArray(ex));
                loc.throwing(summary);
                throw summary;
            }
        } else {
            loc.infoT(METHOD, "No exceptions.");
        }
        loc.exiting(METHOD);
    }

    /**
     * Joins the stored list with the new ids using commas. With "a,b" stored and items c and d the
     * result is "a,b,c,d"; with nothing or an empty string stored it is "c,d", since no comma is
     * put before the first id.
     */
    private String computeRef(IConfigurable ctpConf, List items) {
        final String METHOD = "computeRef";
        loc.entering(METHOD, new Object[] { ctpConf, items});

        // The capacity is only an initial size; the buffer grows as needed.
        StringBuffer itemIds = new StringBuffer(500);

        String someItems = ctpConf.getPropertyValue("items");
        if (someItems != null) {
            loc.infoT(METHOD, "Available properties.");
            itemIds.append(someItems);
        } else {
            loc.infoT(METHOD, "No properties.");
        }
        Iterator it = items.iterator();
        while (it.hasNext()) {
            if (itemIds.length() > 0) {
                itemIds.append(',');
            }
            itemIds.append(((ICTPItem) it.next()).getId());
        }

        loc.exiting(METHOD, new Object[] { itemIds.toString()});
        return itemIds.toString();
    }

    /**
     * Every property value is a string: the flags become "true" or "false", the reference level
     * its decimal form (2 gives "2"), and the type its toString.
     */
    private Map createMap(ICTPItem item) {
        final String METHOD = "createMap";
        loc.entering(METHOD, new Object[] { item});

        Map props = new HashMap();
        props.put("id", item.getId());
        props.put("path", item.getTargetPath());
        props.put("explicit", new Boolean(item.isExplicit()).toString());
        props.put("refLevel", String.valueOf(item.getReferenceLevel()));
        props.put("type", item.getType().toString());
        props.put("includeSubClasses", new Boolean(item.includeSubClasses()).toString());
        props.put("includeSubPlugins", new Boolean(item.includeSubPlugins()).toString());

        loc.exiting(METHOD, new Object[] { props});
        return props;
    }

    /**
     * Rewrites the package's "items" list without the given id under the package lock and stamps
     * the change; the item configurable itself is left to deleteItem.
     */
    private void removeReference(String idToRemove) throws ConfigException {
        final String METHOD = "removeReference";
        loc.entering(METHOD, new Object[] { idToRemove});

        IConfigPlugin transportPlugin = getTransportPlugin();
        IMutableConfigurable conf = null;
        try {
            loc.infoT(METHOD, "Retreive the transport plugin.");

            // Locks the package itself, so list changes by others wait for this rewrite.
            conf = transportPlugin.getAndLockConfigurable(mm_id, DEFAULT_LOCK, DEFAULT_WAIT);

            String items = conf.getPropertyValue("items");

            // The id is located as a whole element of the comma list, so an id contained inside a
            // longer id does not match. Example: with "a,b,c" and "b", index is 2, the head is "a,"
            // and the tail after the comma is "c", giving "a,c". A missing list has no index.
            int index = items == null ? -1
                    : (SEPARATOR + items + SEPARATOR).indexOf(SEPARATOR + idToRemove + SEPARATOR);

            String oldItems = items;

            if (index != -1) {
                loc.infoT(METHOD, "The ID to be removed is in the items list.");
                items = oldItems.substring(0, index);
                // The id is followed by more text only when it is not the last entry. For a list
                // of only "a" with id "a", index is 0, nothing follows and no comma precedes it,
                // so the list becomes empty.
                if (index + idToRemove.length() < oldItems.length()) {
                    items += oldItems.substring(index + idToRemove.length() + 1, oldItems.length());
                } else if (index > 0) {
                    // The last id takes the comma before it along, so no empty element is left.
                    items = oldItems.substring(0, index - 1);
                }
            } else {
                loc.infoT(METHOD, "The ID to be removed is not available in the items list.");
            }

            // The list is written and stamped even when the id was not found, so modifiedBy and
            // updateTime change anyway.
            conf.setPropertyValue("items", items);
            touch(conf);
            loc.infoT(METHOD, "Replace the configurable.");
            conf = transportPlugin.replaceConfigurable(conf);
        } finally {
            // Unlocks even when the write fails; when the lock itself cannot be taken conf stays
            // null and nothing is unlocked.
            if (conf != null) {
                loc.infoT(METHOD, "Unlock the configurable.");
                conf.unlock();
            }
        }
        loc.exiting(METHOD);
    }

    /**
     * Marks a configurable as changed by the current user; callers run it before
     * replaceConfigurable so the stamp is stored in the same write. The time is set as a Long in
     * milliseconds since the epoch.
     */
    private void touch(IMutableConfigurable conf) throws ConfigException {
        final String METHOD = "touch";
        loc.entering(METHOD, new Object[] { conf});

        conf.setPropertyValue("updateTime", new Long(System.currentTimeMillis()));
        conf.setPropertyValue("modifiedBy", mm_currentUser.getConfigClientId());

        loc.exiting(METHOD);
    }

    /**
     * Locks the item configurable under the given id and removes it, releasing the lock in the
     * finally block whether or not the removal succeeds.
     */
    private void deleteItem(String idToRemove) throws ConfigException {
        final String METHOD = "deleteItem";
        loc.entering(METHOD, new Object[] { idToRemove});

        IConfigPlugin transportPlugin = getTransportPlugin();
        IMutableConfigurable conf = null;
        try {

            loc.infoT(METHOD, "Retreive and lock the c?nfigurable.");

            conf = transportPlugin.getAndLockConfigurable(idToRemove, DEFAULT_LOCK, DEFAULT_WAIT);

            loc.infoT(METHOD, "Remove the c?nfigurable.");

            transportPlugin.removeConfigurable(conf);
        } finally {
            if (conf != null) {
                loc.infoT(METHOD, "Unlock the configurable.");
                conf.unlock();
            }

        }
        loc.exiting(METHOD);
    }

    /**
     * Loads the stored properties of this package through the factory using the encoded id.
     */
    private Map getCTPProperties() throws ConfigException {
        return mm_factory.getParameters(mm_id);
    }

    /**
     * One timestamp is used for both defaults, so a new package gets equal creation and update
     * times. modifiedBy is set only together with a missing updateTime, and "transport" is the
     * default type.
     */
    private void updateParameters() {
        final String METHOD = "updateParameters";
        loc.entering(METHOD);

        String updateTime = String.valueOf(System.currentTimeMillis());

        if (!mm_parameters.containsKey("creationTime")) {
            loc.infoT(METHOD, "The creation time does not exist -> add it.");
            mm_parameters.put("creationTime", updateTime);
        }

        if (!mm_parameters.containsKey("updateTime")) {
            loc.infoT(METHOD, "The update time does not exist -> add it.");
            mm_parameters.put("updateTime", updateTime);
            mm_parameters.put("modifiedBy", mm_currentUser.getConfigClientId());
        }

        if (!mm_parameters.containsKey("type")) {
            loc.infoT(METHOD, "The CTP type not exist -> add default CTP type.");
            mm_parameters.put("type", "transport");
        }

        loc.exiting(METHOD);
    }

    /**
     * Compares by URI, so any item kind is checked the same way.
     */
    private boolean isItemNew(final IConfigItem item) {
        return isItemNew(item.getUri());
    }

    /**
     * True when the factory's item id for this package and URI is not in the stored list; the list
     * is reloaded on every call.
     */
    private boolean isItemNew(final IConfigUri uri) {

        final String METHOD = "isItemNew";
        loc.entering(METHOD, new Object[] { uri});

        List existingIds = getItemIds();
        boolean result = !existingIds.contains(mm_factory.createItemId(mm_id, uri));

        if (loc.bePath()) {
            loc.exiting(METHOD, new Object[] { new Boolean(result)});
        }

        return result;
    }

    /**
     * Computes the references to foreign resources based on the internal logic of the custom
     * resolvers configured for the transport service.
     * @param result the list containing the foreign references
     * @param paths the set of all paths of all configurables already processed.
     */
    private void computeCustomReferences(List result, Set paths) {
        // Each resolver from the transport service's map gets the configurables in its scope and
        // adds what it resolves. A null resolver is skipped, and a failing one is logged while the
        // others continue. Because result grows along the way, later resolvers can see earlier
        // resolvers' additions in their scope.
        final String METHOD = "computeCustomReferences";
        loc.entering(METHOD, new Object[] { result, paths});

        ICustomReferenceResolver resolver = null;
        List resolverScope = null;
        List newConfigurables = null;

        Iterator it = mm_transportService.getResolvers().values().iterator();

        while (it.hasNext()) {
            resolver = (ICustomReferenceResolver) it.next();
            if (resolver != null) {
                try {
                    // get the relevant configurables
                    resolverScope = getRelevantConfigurables(resolver, result);
                    // The resolver returns a list that is then filtered in place, so that list
                    // must be modifiable.
                    newConfigurables = resolver.resolveReferences(resolverScope);
                    // Drops configurables whose paths were already collected and records the new
                    // paths, so no path enters the content twice.
                    excludeExistingConfigurables(newConfigurables, paths);

                    result.addAll(newConfigurables);

                } catch (Exception e) {
                    String errMsg = "computeCustomReferences: A problem occurred while resolving the custom references of: "
                            + resolver.toString();

                    loc.traceThrowableT(Severity.ERROR, errMsg, e);
                }
            }
        }

        loc.exiting(METHOD);
    }

    /**
     * Excludes the existing configurables from the given list of new configurables.
     * @param newConfigurables the list of all new configurables.
     * @param paths the set of all paths of the already processed configurables.
     */
    private void excludeExistingConfigurables(List newConfigurables, Set paths) {

        // A path already in the set is removed from the list; a new path is kept and recorded, so
        // of two new configurables with path "/x" only the first stays. Null entries are passed
        // over.
        final String METHOD = "excludeExistingConfigurables";
        loc.entering(METHOD, new Object[] { newConfigurables, paths});

        Iterator it = newConfigurables.iterator();
        IConfigurable aConf = null;
        String uriPath = null;
        while (it.hasNext()) {
            aConf = (IConfigurable) it.next();
            if (aConf != null) {

                uriPath = aConf.getUri().getPath();

                if (paths.contains(uriPath)) {
                    it.remove();
                } else {
                    paths.add(uriPath);
                }
            }
        }

        if (loc.beInfo()) {
            String msg = "The configurables after excludig the existing: " + newConfigurables.toString();
            loc.infoT(METHOD, msg);
        }

        loc.exiting(METHOD);
    }

    /**
     * Get all relevant configurables within the complete list of configurables.
     * 
     * @param resolver
     *            A <tt>ICustomReferenceResolver</tt> object.
     * @param allConfigurables
     *            the list of all configurables
     * @return a <tt>List</tt> of relevant configurables.
     * @throws ConfigException
     *             if the relevant configurables could not be retreived.
     */
    private List getRelevantConfigurables(ICustomReferenceResolver resolver, List allConfigurables)
            throws ConfigException {
        // Returns an empty list when there are no configurables or the resolver's scope path is
        // null or empty. Otherwise applyOnSubclasses selects the matching rule: true collects the
        // scope class and its subclasses within that class's plugin, and false keeps only
        // configurables whose class path equals the scope exactly.
        final String METHOD = "getRelevantConfigurables";
        loc.entering(METHOD, new Object[] { resolver, allConfigurables});

        // create a new List with the same size as the complete one
        List result = new ArrayList(allConfigurables.size());

        // Checked first because getAllRelevantConf reads the first configurable's resolver.
        if (allConfigurables.size() > 0) {
            loc.infoT(METHOD, "Available configurables.");
            // get the path to the scope config class
            String ccPath = resolver.getResolverScope();
            if (ccPath == null || ccPath.length() <= 0) {
                loc.infoT(METHOD, "The given config class path [" + ccPath + "] is invalid.");
            } else {
                loc.infoT(METHOD, "The given config class path [" + ccPath + "] is meaningful");
                // The log lines in this branch do not change which rule runs; only the flag
                // decides.
                if (resolver.applyOnSubclasses()) {
                    loc.infoT(METHOD, "This method does NOT apply on config classes.");
                    getAllRelevantConf(ccPath, allConfigurables, result);
                } else {
                    loc.infoT(METHOD, "This method matches the given scope AND the sub classes.");
                    getDirectRelevantConf(ccPath, allConfigurables, result);
                }
            }
        } else {
            loc.infoT(METHOD, "No configurables.");
        }

        loc.exiting(METHOD, new Object[] { result});
        return result;
    }

    /**
     * Get ALL relevant configurables within complete list of configurables.
     * 
     * @param ccPath
     *            the path to the scope (config class).
     * @param allConfigurables
     *            the list of all configurables
     * @param result
     *            the list of relevant configurables.
     * @throws ConfigException
     *             if the relevant items could not be retreived.
     */
    private void getAllRelevantConf(String ccPath, List allConfigurables, List result) throws ConfigException {
        // Resolves the scope class through the first configurable's resolver and then keeps every
        // configurable in that class's plugin whose class has the same name or is a subclass of
        // it. If the class cannot be resolved, nothing is added.
        final String METHOD = "getAllRelevantConf";
        loc.entering(METHOD, new Object[] { ccPath, allConfigurables, result});

        // Only the resolver of this first configurable is used, for the whole list.
        IConfigurable conf = (IConfigurable) allConfigurables.get(0);

        // get the resolver
        IConfigUriResolver resolver = conf.getResolver();

        // retreive the config class
        IConfigClass cc = (IConfigClass) resolver.getItem(new ConfigUri(ccPath), IConfigClass.CONFIGCLASS);

        if (cc != null) {
            loc.infoT(METHOD, "The resolver have been retreived successfully.");
            // get the plugin of the config class
            IConfigPlugin ccPlugin = (IConfigPlugin) resolver
                    .getItem(cc.getUri().getBase(), IConfigPlugin.PLUGIN);

            // Plugins are compared by URI path, since class names alone could repeat across
            // plugins.
            String pluginPath = ccPlugin.getUri().getPath();
            // get the name of the config class
            String ccName = cc.getName();

            Iterator it = allConfigurables.iterator();
            IConfigClass otherCC = null;
            // iterate over all configurables and check if they are related to the scope
            while (it.hasNext()) {
                conf = (IConfigurable) it.next();

                // Configurables from other plugins are skipped before their classes are examined.
                if (conf.getConfigPlugin().getUri().getPath().equals(pluginPath)) {
                    otherCC = conf.getConfigClass();

                    // Matching is by class name within the same plugin, with isSubClassOf covering
                    // the inherited case.
                    if (otherCC.getName().equals(ccName) || otherCC.isSubClassOf(ccName)) {
                        // the config class is the scope itself or one of its subclasses
                        result.add(conf);
                    }
                }
            }
        } else {
            loc.debugT(METHOD, "Failed to retreive the resolver of the config class.");
        }
        if (loc.beInfo()) {
            String msg = "The all relevant configurables: " + result.toString();
            loc.infoT(METHOD, msg);
        }

        loc.exiting(METHOD);
    }

    /**
     * Get only direct relevant configurables within the complete list of configurables.
     * 
     * @param ccPath
     *            the path to the scope (config class)
     * @param allConfigurables
     *            the list of all configurables
     * @param result
     *            the list of relevant configurables.
     */
    private void getDirectRelevantConf(String ccPath, List allConfigurables, List result) {
        // Keeps configurables whose config class URI path equals the scope path exactly;
        // subclasses never match here.
        final String METHOD = "getDirectRelevantConf";
        loc.entering(METHOD, new Object[] { ccPath, allConfigurables, result});

        Iterator it = allConfigurables.iterator();
        IConfigurable conf = null;
        // iterate over all configurables and check only the path w/o redirection
        while (it.hasNext()) {
            conf = (IConfigurable) it.next();
            if (conf.getConfigClass().getUri().getPath().equals(ccPath)) {
                result.add(conf);
            }
        }
        if (loc.beInfo()) {
            String msg = "The direct relevant configurables: " + result.toString();
            loc.infoT(METHOD, msg);
        }
        loc.exiting(METHOD);
    }

}
