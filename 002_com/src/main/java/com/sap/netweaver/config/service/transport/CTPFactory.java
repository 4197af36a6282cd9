package com.sap.netweaver.config.service.transport;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.config.fwk.ConfigException;
import com.torberel.config.fwk.ConfigurableRef;
import com.torberel.config.fwk.Configuration;
import com.torberel.config.fwk.IConfigAttribute;
import com.torberel.config.fwk.IConfigClass;
import com.torberel.config.fwk.IConfigClientContext;
import com.torberel.config.fwk.IConfigManager;
import com.torberel.config.fwk.IConfigPlugin;
import com.torberel.config.fwk.IConfigUri;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.config.fwk.IMutableConfigurable;
import com.torberel.config.fwk.util.ConfigUtil;
import com.torberel.config.service.impexp.CAdescriptor;
import com.torberel.config.service.impexp.ImportExportConfigException;
import com.torberel.portal.prt.config.deploy.PersistenceUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * <p>
 * The class to produce instances of {@link com.sap.netweaver.config.service.transport.ICTP ICTPs} and
 * {@link com.sap.netweaver.config.service.transport.ICTPItem ICTPItems}.
 * </p>
 */
class CTPFactory implements ICTPConstants {

    // --------------------------------------------------------------------------------------------
    // STATIC FINALS
    // --------------------------------------------------------------------------------------------

    private static final String META_INF = "META-INF";
    private static final String MANIFEST = "MANIFEST.MF";
    private static final String INSTALL = "install";
    private static final String DATA = "data";
    private static final String META = "meta";
    private static final String LIB = "lib";
    private static final String SYSTEM = "system";
    private static final String COMMAND = "command";
    private static final String URI = "uri";
    private static final String FORCE_INSTALL = "merge_plugin_force_install";
    private static final String DEPLOYMENT_PLUGIN = "deployment";
    private static final String CONFIGURATION_CONFIGURABLE = "configuration";
    private static final String RELEASE = "fwkRelease";

    // --------------------------------------------------------------------------------------------
    // STATICS
    // --------------------------------------------------------------------------------------------

    private static Location LOC = Location.getLocation(CTPFactory.class);
    /**
     * Created eagerly when the class loads, so the context set up in the constructor exists before
     * any call.
     */
    private static final CTPFactory soleInstance = new CTPFactory();

    protected static final CTPItemType CONFIGURABLE_TYPE = new CTPAdditionType();
    protected static final CTPItemType CONFIGCLASS_TYPE = new CTPConfigClassType();
    protected static final CTPItemType CONFIGPLUGIN_TYPE = new CTPConfigPluginType();
    protected static final CTPItemType DELETION_TYPE = new CTPDeletionType();

    // --------------------------------------------------------------------------------------------
    // MEMBERS
    // --------------------------------------------------------------------------------------------

    private IConfigClientContext mm_context;

    // --------------------------------------------------------------------------------------------
    // INITIALISATION
    // --------------------------------------------------------------------------------------------

    /**
     * Constructs a new {@link com.sap.netweaver.config.service.transport.CTPFactory CTPFactory} object.
     */
    private CTPFactory() {
        // used for context
        this.mm_context = null;

        // The factory's own context. Every lookup that has no explicit user context runs through
        // it.
        this.mm_context = IConfigClientContext.createNewerContext(null);
    }

    /**
     * Returns the sole instance of the factory.
     * 
     * @return The instance of the factory.
     */
    protected static CTPFactory getInstance() {
        return CTPFactory.soleInstance;
    }

    // --------------------------------------------------------------------------------------------
    // USE
    // --------------------------------------------------------------------------------------------

    /**
     * <p>
     * Returns the items that belong to the given ctp.
     * </p>
     * 
     * @param aCTP
     *            The CTP.
     * @return The items that belong to the given ctp.
     * @exception ConfigException
     *                In case hat the given CTP does not exist or the items cannot be read from the CTP.
     */
    protected List getItems(CTP aCTP) throws ConfigException {
        final String METHOD = "getItems";
        LOC.entering(METHOD, new Object[]{aCTP});

        String ctpId = aCTP.getInternalId();

        // Retreive the transport plugin.
        IConfigPlugin transportPlugin = this.getTransportPlugin();

        // Look for the ctp id.
        IConfigurable ctpConf = transportPlugin.getConfigurable(ctpId);
        // Retreive the items.
        Collection references = (Collection)ctpConf.getPropertyValueAsObject("items");

        // A missing or empty items property gives an empty list, never null.
        if (references == null || references.size() == 0) {
            LOC.infoT(METHOD, "No property values as objects.");
            List result = new ArrayList(0);
            LOC.exiting(METHOD, new Object[]{result});
            return result;
        } else {
            LOC.infoT(METHOD, "Available references.");
            List result = new ArrayList(references.size());

            Iterator it = references.iterator();
            ConfigurableRef ref = null;
            IConfigurable confItem = null;
            while (it.hasNext()) {
                // Get the object.
                ref = (ConfigurableRef)it.next();
                // Items are returned in the order of the stored references.
                confItem = ref.getConfigurable();

                // Create an item object and put it into the result container.
                result.add(this.createItem(confItem));
            }

            LOC.exiting(METHOD, new Object[]{result});
            return result;
        }
    }

    /**
     * <p>
     * Returns the item with the given id.
     * </p>
     * 
     * @param aItemId
     *            The item's id.
     * @return The item with the given id.
     * @exception ConfigException
     *                In case hat the given CTP does not exist.
     */
    protected ICTPItem getItem(String aItemId) throws ConfigException {
        final String METHOD = "getItem";
        LOC.entering(METHOD, new Object[]{aItemId});

        // Retreive the transport plugin.
        IConfigPlugin transportPlugin = this.getTransportPlugin();

        IConfigurable itemConf = transportPlugin.getConfigurable(aItemId);
        ICTPItem result = this.createItem(itemConf);

        LOC.exiting(METHOD, new Object[]{result});
        return result;
    }

    /**
     * <p>
     * Creates a new {@link ICTPItem ICTPItem} including a given {@link IConfigurable IConfigurable}.
     * </p>
     * 
     * @param aCTP
     *            The containing ctp.
     * @param aContained
     *            The contained configurable.
     * @param aRefLevelVal
     *            The reference level.
     * @return The new CTPItem.
     */
    protected ICTPItem createItem(CTP aCTP, IConfigurable aContained, int aRefLevelVal) {
        String METHOD = "createItem";
        if (LOC.bePath()) {
            LOC.entering(METHOD, new Object[]{aCTP, aContained, new Integer(aRefLevelVal)});
        }

        String id = this.createItemId(aCTP.getInternalId(), aContained.getUri());

        // CTPItem takes its flags in this order: explicit, include sub plugins, include sub
        // classes, then the reference level. A configurable item sets neither include flag.
        ICTPItem result = new CTPItem(id, aContained.getUri().getPath(), this.CONFIGURABLE_TYPE, aCTP
                .isCurrentlyExplicit(), false, false, aRefLevelVal);

        LOC.exiting(METHOD, new Object[]{result});
        return result;
    }

    /**
     * <p>
     * Creates a new {@link ICTPItem ICTPItem} including a given {@link IConfigClass IConfigClass}.
     * </p>
     * 
     * @param aCTP
     *            The containing ctp.
     * @param aContained
     *            The contained config class.
     * @param aRefLevelVal
     *            The reference level.
     * @param aIsDeepVal
     *            Indicates whether the sub classes are to be included or not.
     * @return The new CTPItem.
     */
    protected ICTPItem createItem(CTP aCTP, IConfigClass aContained, int aRefLevelVal, boolean aIsDeepVal)
            throws ConfigException {
        String METHOD = "createItem";
        if (LOC.bePath()) {
            LOC.entering(METHOD, new Object[]{aCTP, aContained, new Integer(aRefLevelVal), new Boolean(aIsDeepVal)});
        }

        String id = this.createItemId(aCTP.getInternalId(), aContained.getUri());

        // The deep flag goes into the sub-class slot.
        ICTPItem result = new CTPItem(id, aContained.getUri().getPath(), this.CONFIGCLASS_TYPE, aCTP
                .isCurrentlyExplicit(), false, aIsDeepVal, aRefLevelVal);

        LOC.exiting(METHOD, new Object[]{result});
        return result;
    }

    /**
     * <p>
     * Creates a new {@link ICTPItem ICTPItem} including a given {@link IConfigPlugin IConfigPlugin}.
     * </p>
     * 
     * @param aCTP
     *            The containing ctp.
     * @param aContained
     *            The contained plugin.
     * @param aRefLevelVal
     *            The reference level.
     * @param aIsDeepVal
     *            Indicates whether the sub plugins are to be included or not.
     * @return The new CTPItem.
     */
    protected ICTPItem createItem(CTP aCTP, IConfigPlugin aContained, int aRefLevelVal, boolean aIsDeepVal)
            throws ConfigException {
        String METHOD = "createItem";
        if (LOC.bePath()) {
            LOC.entering(METHOD, new Object[]{aCTP, aContained, new Integer(aRefLevelVal), new Boolean(aIsDeepVal)});
        }

        String id = this.createItemId(aCTP.getInternalId(), aContained.getUri());

        // The deep flag goes into the sub-plugin slot.
        ICTPItem result = new CTPItem(id, aContained.getUri().getPath(), this.CONFIGPLUGIN_TYPE, aCTP
                .isCurrentlyExplicit(), aIsDeepVal, false, aRefLevelVal);

        LOC.exiting(METHOD, new Object[]{result});
        return result;
    }

    /**
     * <p>
     * Creates a new {@link ICTPItem ICTPItem} for delettion purposes.
     * </p>
     * 
     * @param aCTP
     *            The containing ctp.
     * @param aContained
     *            The uri of the element to be deleted.
     * @return The new CTPItem.
     */
    protected ICTPItem createItem(CTP aCTP, IConfigUri aContained) throws ConfigException {
        String METHOD = "createItem";
        LOC.entering(METHOD, new Object[]{aCTP, aContained});

        String id = this.createItemId(aCTP.getInternalId(), aContained);

        // A deletion item has no include flags and a reference level of 0.
        ICTPItem result = new CTPItem(id, aContained.getPath(), this.DELETION_TYPE, aCTP.isCurrentlyExplicit(), false,
                false, 0);

        LOC.exiting(METHOD, new Object[]{result});
        return result;
    }

    protected ICTPItemType getConfigurableType() {
        return CONFIGURABLE_TYPE;
    }

    protected ICTPItemType getConfigClassType() {
        return CONFIGCLASS_TYPE;
    }

    protected ICTPItemType getConfigPluginType() {
        return CONFIGPLUGIN_TYPE;
    }

    protected ICTPItemType getDeletionType() {
        return DELETION_TYPE;
    }

    /**
     * <p>
     * Loads and returns the set of parameters of the CTP with the given id.
     * </p>
     * <p>
     * Returns null in case the CTP cannot be found.
     * </p>
     * 
     * @param aCTPId
     *            The ctp's id.
     * @return The set of parameters of the CTP with the given id.
     * 
     * @exception ConfigException
     *                In case of processing problems (, e.g. configurable can not be found).
     */
    protected Map getParameters(String aCTPId) throws ConfigException {
        final String METHOD = "getParameters";
        LOC.entering(METHOD, new Object[]{aCTPId});

        // Retreive the transport plugin.
        IConfigPlugin transportPlugin = this.getTransportPlugin();

        if (transportPlugin == null) {
            throw new ConfigException("The transport plugin can not be extracted!");
        }

        // Try to get the ctp with the given id.
        IConfigurable ctpConf = transportPlugin.getConfigurable(aCTPId);

        // A missing CTP yields null, while a missing plugin is reported as an exception.
        if (ctpConf != null) {
            LOC.infoT(METHOD, "The configurable exists.");

            Map result = ctpConf.getProperties(false);
            LOC.exiting(METHOD, new Object[]{result});
            return result;
        }

        LOC.debugT(METHOD, "The configurable is null.");
        LOC.exiting(METHOD, new Object[]{null});
        return null;
    }

    /**
     * <p>
     * Returns the list of existing CTP ids.
     * </p>
     * 
     * @return The list of existing CTP ids.
     * 
     * @exception ConfigException
     *                In case of processing problems (, e.g. configurable can not be found or is not accessible).
     */
    protected List getCTPIds() throws ConfigException {
        final String METHOD = "getCTPIds";
        LOC.entering(METHOD);

        // Retreive the transport plugin.
        IConfigPlugin transportPlugin = this.getTransportPlugin();

        // Get all CTPs.
        IConfigurable[] configurables = transportPlugin.getConfigurables("CTP", true);
        List result = new ArrayList(configurables.length);

        // Extract the ctp ids.
        for (int i = 0; i < configurables.length; i++) {
            // Stored ids are encoded; callers get back the decoded form that getCTP expects.
            result.add(IdEscaper.decode(configurables[i].getIdValue()));
        }

        LOC.exiting(METHOD, new Object[]{result});
        return result;
    }

    /**
     * <p>
     * Returns the list of existing CTPs.
     * </p>
     * 
     * @param cts
     *            The service to be put onto the created CTP objects.
     * @param aUser
     *            The user context to be put onto the created CTP objects.
     * @return The list of existing CTPs.
     * 
     * @exception ConfigException
     *                In case of processing problems (, e.g. configurable can not be found or is not accessible).
     */
    protected List getCTPs(ConfigTransportService cts, IConfigClientContext aUser) throws ConfigException {
        final String METHOD = "getCTPIds";
        LOC.entering(METHOD, new Object[]{cts, aUser});

        // Retreive the transport plugin.
        IConfigPlugin transportPlugin = this.getTransportPlugin();

        // Get all CTPs.
        IConfigurable[] configurables = transportPlugin.getConfigurables("CTP", true);
        List result = new ArrayList(configurables.length);

        // Extract the ctps.
        for (int i = 0; i < configurables.length; i++) {
            result.add(this.createCTP(configurables[i], cts, aUser));
        }

        LOC.exiting(METHOD, new Object[]{result});
        return result;
    }

    /**
     * <p>
     * Returns the CTP with the given id.
     * </p>
     * <p>
     * Returns <b>null</b> in case that the CTP does not exists or it cannot be extracted.
     * </p>
     * 
     * @param aCTPId
     *            The id of the CTP.
     * @param cts
     *            The service to be put onto the CTP object.
     * @param aUser
     *            The user context to be put onto the CTP object.
     * @return The ctp with the given id.
     */
    protected CTP getCTP(String aCTPId, ConfigTransportService cts, IConfigClientContext aUser) throws ConfigException {
        final String METHOD = "getCTP";
        LOC.entering(METHOD, new Object[]{aCTPId, cts, aUser});

        // 0. Encode the id.
        String idValue = IdEscaper.encode(aCTPId);

        // 1. Get the paraeters of the CTP with the given id.
        Map parameters = this.getParameters(idValue);
        if (parameters != null) {
            LOC.infoT(METHOD, "The paraeters exist.");
            // The CTP keeps the encoded id as its internal id. createCTP does the same by passing
            // the stored id value unchanged.
            CTP result = new CTP(idValue, cts, aUser, cts.isExplicit(), parameters);
            LOC.exiting(METHOD, new Object[]{result});
            return result;
        }

        LOC.debugT(METHOD, "parameters == null -> The ctpId seems to be invalid.");
        LOC.exiting(METHOD, new Object[]{null});
        return null;
    }

    /**
     * <p>
     * Deletes a given ctp as well as all its items.
     * </p>
     * 
     * @param aCTP
     *            The ctp to be deleted.
     * @exception ConfigException
     *                In case of deletion problems.
     */
    protected void delete(CTP aCTP) throws ConfigException {
        final String METHOD = "delete";
        LOC.entering(METHOD, new Object[]{aCTP});

        IConfigPlugin tp = null;

        try {
            LOC.infoT(METHOD, "Retreive the transport plugin.");
            // Retreive the transport plugin on the context of the user/owner.
            tp = this.getTransportPlugin(aCTP.getCurrentUser());

            // Look for the ctp id.
            IConfigurable ctpConf = tp.getConfigurable(aCTP.getInternalId());

            // Reset possible old locks.
            if (ctpConf.isLockedByMe()) {
                LOC.infoT(METHOD, "(Locked By Me)A lock was left by the UI -> unlock.");
                ctpConf.unlock();
            }

            LOC.infoT(METHOD, "Apply default lock onto the plugin.");
            // Apply the lock onto the transport plugin.
            tp.lock(DEFAULT_LOCK, DEFAULT_WAIT);

            // The item references are read before the CTP configurable is removed, because they
            // can no longer be reached through it afterwards.
            Collection references = (Collection)ctpConf.getPropertyValueAsObject("items");

            // Delete.
            LOC.infoT(METHOD, "Remove configurable.");
            tp.removeConfigurable((IMutableConfigurable)ctpConf);

            if (references != null && references.size() > 0) {
                LOC.infoT(METHOD, "Available references.");
                Iterator it = references.iterator();
                ConfigurableRef ref = null;
                IConfigurable confItem = null;
                while (it.hasNext()) {
                    // Get the object.
                    ref = (ConfigurableRef)it.next();
                    confItem = ref.getConfigurable();

                    // Remove the referenced item.
                    tp.removeConfigurable((IMutableConfigurable)confItem);
                }
            } else {
                LOC.infoT(METHOD, "No references.");
            }
        } finally {
            // tp stays null only when the plugin could not be fetched.
            if (tp != null) {
                LOC.infoT(METHOD, "Unlock the plugin.");
                // Unlock.
                tp.unlock();
            }
        }

        LOC.exiting(METHOD);
    }

    /**
     * The item id is the CTP id followed directly by the encoded path, with no separator, so every
     * item id of a CTP starts with that CTP's id.
     */
    protected String createItemId(String aCTPId, IConfigUri aURI) {
        return aCTPId + IdEscaper.encode(aURI.getPath());
    }

    /**
     * 
     * Writes the content of this ctp as contained items (, i.e. configurables) into the given output stream.
     * 
     * @param anOs
     *            the output stream which can be typically used for the transmission of data streams.
     * @exception IOException
     *                In case of processing problems.
     */
    protected void writeContent(CTP aCTP, OutputStream anOs) throws IOException, Exception {
        final String METHOD = "writeContent";

        ZipOutputStream out = new ZipOutputStream(anOs);

        LOC.entering(METHOD, new Object[]{aCTP, anOs});

        Iterator configurables = aCTP.getContent().iterator();
        IConfigurable config = null;
        IConfigClass cc = null;
        String[] pathSegments = null;
        Set<String> rootPlugins = new HashSet<>();
        while (configurables.hasNext()) {
            config = (IConfigurable) configurables.next();

            cc = config.getConfigClass();

            // make sure that the CTP requires restart when configurables/configClasses require restart
            // compute restart value from isHotLoadable or isHotReloadable
            boolean hotLoadable = cc.isHotLoadable();
            boolean hotReloadable = cc.isHotReloadable();
            // A class needs a restart unless it is both hot-loadable and hot-reloadable.
            boolean requiresRestart = !hotLoadable || !hotReloadable;
            // Attributes are only checked for a class that is hot in both ways, because any other
            // class already forces a restart. One attribute that is not hot-reloadable is enough
            // to require it.
            if (!aCTP.mm_requiresRestart && !requiresRestart) { // skip the attribute checks once restart is required
                // check attributes for isHotReloadable
                IConfigAttribute[] attributes = cc.getAttributes();
                for (int i = 0; i < attributes.length; i++) {
                    if (!attributes[i].isHotReloadable()) {
                        requiresRestart = true;
                        break;
                    }
                }
            }
            // The flag is only ever raised here, never cleared, so one configurable that needs a
            // restart marks the whole CTP.
            if (!aCTP.mm_requiresRestart && requiresRestart) {
                // propagate requiring restart from item to CTP level
                aCTP.mm_requiresRestart = true;
            }

            pathSegments = config.getUri().getPathSegments();
            // The first path segment is the root plugin. The set holds each root only once, so
            // addMappings writes one mapping per root, however many configurables share it.
            if (pathSegments[0] != null) {
                rootPlugins.add(pathSegments[0]); // collects root plugins for export mapping
            }

            // write Configurable using auto-zip expansion
            String uri = config.getUri().toString();
            // Splits at the last '/' so that only the final segment is unescaped. For example,
            // "a/b/c" gives path "a/b" and name "/c". The slash stays in the name, so path + name
            // rebuilds the uri. A uri without '/' is taken whole as the name.
            int index = uri.lastIndexOf('/');
            String path;
            String name;
            if (index != -1) {
                path = uri.substring(0, index);
                name = uri.substring(index);
            } else {
                path = "";
                name = uri;
            }
            name = PersistenceUtils.unescape(name); // unreserve uri before export/zip
            uri = path + name;
            this.writeConfigurable(out, config, uri);
        }
        // the manifest is written after the configurables, since it records their restart requirement
        this.writeManifest(out, aCTP);

        // add mapping (by default for all root plugins, if not already existing)
        this.addMappings(rootPlugins, out);

        out.finish(); // finish manually instead of calling ZipOutputStream.close() which would close the given stream

        LOC.exiting(METHOD);
    }

    /**
     * Writes one configurable as an XML entry under install/data/. The entry must be opened before
     * anything is printed, because the writer writes into whatever entry is current. The writer is
     * never closed, since closing it would close the zip stream.
     */
    private void writeConfigurable(ZipOutputStream out, IConfigurable obj, String id) throws Exception {
        final String METHOD = "out";
        String root = INSTALL + "/" + DATA + "/";
        String owner = null;
        String restrictedAccess = null;
        String configclassname = null;
        Map properties = null;

        // create entry, skipping the fixed-length uri prefix
        out.putNextEntry(new ZipEntry(root + id.substring(15) + ".co.xml"));
        try {
            configclassname = obj.getConfigClass().getName();
            properties = obj.getRawProperties(true);

            owner = obj.getOwner();
            restrictedAccess = obj.getRestrictedAccess();

            java.text.DateFormat df = java.text.DateFormat.getDateTimeInstance();

            // Auto-flush is on, so the final println pushes everything into this entry before the
            // next putNextEntry starts a new one.
            PrintWriter output = new PrintWriter(new OutputStreamWriter(out, "UTF8"), true);
            output.println("<?xml version=\"1.0\"  encoding=\"UTF-8\" ?>");
            output.print("<!-- file generated by configuration framework ");
            // The header carries the export time, so two exports of unchanged data still differ
            // byte for byte.
            output.print(xmlEncode(df.format(new Date())));
            output.println(" -->");
            output.print("<Configurable configclass=\"");
            output.print(xmlEncode(configclassname));
            output.print("\"");
            if (owner != null) {
                output.print(" owner=\"");
                output.print(xmlEncode(owner));
                output.print("\"");
            }
            if (restrictedAccess != null) {
                output.print(" restrictedAccess=\"");
                output.print(xmlEncode(restrictedAccess));
                output.print("\"");
            }
            output.println(">");

            String name = null;
            String value = null;
            Iterator names = properties.keySet().iterator();
            while (names.hasNext()) {
                name = (String) names.next();
                value = (String) properties.get(name);
                // encrypt
                if (obj.getConfigClass().getAttribute(name) != null
                        && obj.getConfigClass().getAttribute(name).isEncrypted()) {
                    value = ConfigUtil.encrypt(value);
                }
                printProperty(name, value, output);
            }

            output.println("</Configurable>");
        } catch (Exception e) {
            String message = "unable to output configurable [" + id + "]";
            ConfigException ce = new ConfigException(message, e);
            if (LOC.beDebug()) {
                LOC.traceThrowableT(Severity.ERROR, METHOD + ": " + message, ce);
            }
            throw ce;
        }
    }

    private void printProperty(String name, String value, PrintWriter output) throws Exception {
        final String METHOD = "printProperty";

        if (LOC.bePath()) {
            LOC.entering(METHOD + "( name, value, output )", new Object[]{name, value, output});
        }

        output.print("<");
        output.print("property");
        output.print(" name=\"");
        output.print(xmlEncode(name));
        output.print("\"");
        // A null value is written as a property with a name but no value attribute.
        if (value != null) {
            output.print(" value=\"");
            output.print(xmlEncode(value));
            output.print("\"");
        }
        output.println("/>");

        if (LOC.bePath()) {
            LOC.exiting(METHOD);
        }
    }

    private String xmlEncode(String s) {
        final String METHOD = "xmlEncode";

        if (LOC.bePath()) {
            LOC.entering(METHOD + "( s )", new Object[]{s});
        }

        // Fast path: a string with none of the special characters is returned unchanged.
        // needsEncoding must test exactly the characters handled in the switch below; a character
        // it misses is never encoded.
        if (s != null && !needsEncoding(s)) {
            return s;
        }

        StringBuffer xmlString = new StringBuffer(32); // allocate 32 chars for starter
        for (int i = 0; i < s.length(); i++) {
            switch (s.charAt(i)) {
                // Line breaks and tabs become character references because an XML parser turns raw
                // whitespace in attribute values into spaces, which would lose them on import.
                case '\n':
                    xmlString.append("&#xA;");
                    break;
                case '\r':
                    xmlString.append("&#xD;");
                    break;
                case '\t':
                    xmlString.append("&#x9;");
                    break;
                case '&':
                    // check to see, if the & has already been encoded
                    // this will be the case, if next char is #
                    try {
                        // Keeps an '&' directly followed by '#' as it is, so a character reference
                        // already in the text, such as "&#xA;", is not encoded twice; "a&b" still
                        // becomes "a&amp;b". When '&' is the last character, charAt throws and the
                        // catch writes "&amp;".
                        xmlString.append(s.charAt(i + 1) == '#' ? "&" : "&amp;");
                    } catch (IndexOutOfBoundsException e) {
                        // this will happen, if we are at the last index of the string - append amp
                        xmlString.append("&amp;");
                    }
                    break;
                case '<':
                    xmlString.append("&lt;");
                    break;
                case '>':
                    xmlString.append("&gt;");
                    break;
                case '"':
                    xmlString.append("&quot;");
                    break;
                case '\'':
                    xmlString.append("&apos;");
                    break;
                default:
                    xmlString.append(s.charAt(i));
                    break;
            }
        }

        if (LOC.bePath()) {
            LOC.exiting(METHOD, new Object[]{xmlString.toString()});
        }

        return xmlString.toString();
    } // end xmlEncode()

    private boolean needsEncoding(String s) {
        final String METHOD = "needsEncoding";

        if (LOC.bePath()) {
            LOC.entering(METHOD + "( s )", new Object[]{s});
        }

        // Must list the same characters as the switch in xmlEncode, since a string that passes
        // this test is returned by xmlEncode without being encoded.
        int length = s.length();
        for (int i = 0; i < length; ++i) {
            switch (s.charAt(i)) {
                case '\n':
                case '\r':
                case '\t':
                case '&':
                case '<':
                case '>':
                case '\"':
                case '\'':
                    if (LOC.bePath()) {
                        LOC.exiting(METHOD, new Object[]{"true"});
                    }
                    return true;
            }
        }

        if (LOC.bePath()) {
            LOC.exiting(METHOD, new Object[]{"false"});
        }

        return false;
    } // end needsEncoding()

    /**
     * Uses the CTP's descriptor when there is one and only fills in a missing version. Otherwise
     * it builds a default manifest from the CTP's own data.
     */
    private void writeManifest(ZipOutputStream out, CTP ctp) throws Exception {
        final String METHOD = "writeManifest";
        LOC.entering(METHOD, new Object[]{ctp});

        Manifest manifest = null;
        // Read before the manifest is built; writeContent sets this flag from the configurables
        // before it calls this method.
        boolean requireRestart = ctp.isRestartRequired();
        if (ctp.getExtraParams() != null) {
            LOC.infoT(METHOD, "Available extra params.");
            manifest = ((CAdescriptor)ctp.getExtraParams()).toManifest();
            Attributes attributes = manifest.getMainAttributes();
            // check for version
            String version = attributes.getValue("CA-Version");
            // "0.0" is treated the same as a missing version. It is also the value getCFVersion
            // returns when the release cannot be read.
            if (version == null || version.equals("0.0")) {
                LOC.infoT(METHOD, "No version. Add it.");
                attributes.putValue("CA-Version", this.getCFVersion());
            }
        } else {
            LOC.infoT(METHOD, "No extra params. Set default values.");
            manifest = new java.util.jar.Manifest();
            Attributes attributes = manifest.getMainAttributes();
            attributes.putValue(java.util.jar.Attributes.Name.MANIFEST_VERSION.toString(), "1.0");
            attributes.putValue("CA-Name", ctp.getId());
            attributes.putValue("CA-Version", this.getCFVersion());
            attributes.putValue("CA-Dependencies", "none");

            Date creationDate = new Date(ctp.getCreationTime());
            DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
            DateFormat tf = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.US);
            attributes.putValue("CA-Creation-Time", tf.format(creationDate));
            attributes.putValue("CA-Creation-Date", df.format(creationDate));
            attributes.putValue("CA-Creation-User", ctp.getOwnerId());
            String creationMachine = null;
            try {
                // If the host name cannot be resolved, the manifest records "unknown" and the
                // export goes on.
                creationMachine = InetAddress.getLocalHost().getHostName();
                attributes.putValue("CA-Creation-Machine", creationMachine);
            } catch (UnknownHostException uhe) {
                String errMsg = METHOD + ": Unexpected error when getting the host name";
                LOC.traceThrowableT(Severity.WARNING, errMsg, uhe);
                attributes.putValue("CA-Creation-Machine", "unknown");
            }

            attributes.putValue("CA-Configurable-Owners", "forceInstallOwners");
        }

        // update requires restart
        manifest.getMainAttributes().putValue("CA-Restart-Required", Boolean.toString(requireRestart));

        // Both branches reach this entry. The restart attribute set just above replaces any value
        // that came from the descriptor.
        out.putNextEntry(new ZipEntry(META_INF + "/" + MANIFEST));
        manifest.write(out);

        LOC.exiting(METHOD);
    }

    /**
     * Never throws; every failure falls back to "0.0".
     */
    private String getCFVersion() {
        final String METHOD = "getCFVersion";
        LOC.entering(METHOD);

        String defaultVersion = "0.0";

        try {
            LOC.infoT(METHOD, "Retreive the transport plugin.");
            // Retreive the transport plugin.
            IConfigPlugin plugin = this.getTransportPlugin();

            // Walks up from /system/transport to /system, then down to its deployment child. Any
            // failure on the way, including a missing plugin or configurable, ends in the catch
            // and yields "0.0".
            plugin = plugin.getParent(); // /system
            plugin = plugin.getChild(DEPLOYMENT_PLUGIN); // /system/deployment

            LOC.infoT(METHOD, "Retreive the configurable.");
            // get the configurable
            IConfigurable conf = plugin.getConfigurable(CONFIGURATION_CONFIGURABLE);

            String version = conf.getPropertyValue(RELEASE);
            if (version == null) {
                LOC.infoT(METHOD, "The version is null -> use the default.");
                version = defaultVersion;
            }

            LOC.exiting(METHOD, new Object[]{version});
            return version;
        } catch (Exception e) {
            String errMsg = METHOD
                    + ": A problem occurred when getting the CF version. Return the default value.";
            LOC.traceThrowableT(Severity.ERROR, errMsg, e);

            LOC.exiting(METHOD, new Object[]{defaultVersion});
            return defaultVersion;
        }
    }

    /**
     * <p>
     * Creates a new ctp object that is based on the given configurable.
     * </p>
     * <p>
     * NOTE: does not check the variables!
     * </p>
     * 
     * @param aCTP
     *            The configurable representing the CTP.
     * @param cts
     *            The service to be incorporated into the created object.
     * @param aUser
     *            The user context to be incorporated into the created object.
     * @return The CTP object.
     */
    private CTP createCTP(IConfigurable aCTP, ConfigTransportService cts, IConfigClientContext aUser) {
        final String METHOD = "createCTP";
        LOC.entering(METHOD, new Object[]{aCTP, cts, aUser});

        Map parameters = aCTP.getProperties(false);

        CTP result = new CTP(aCTP.getIdValue(), cts, aUser, cts.isExplicit(), parameters);

        LOC.exiting(METHOD, new Object[]{result});
        return result;
    }

    /**
     * <p>
     * Returns the transport plugin.
     * </p>
     * 
     * @return The transport plugin.
     * @exception ConfigException
     *                In case the plugin cannot be extracted.
     */
    private IConfigPlugin getTransportPlugin() throws ConfigException {
        // Uses the factory's own context, not the caller's user.
        return this.getTransportPlugin(this.mm_context);
    }

    /**
     * <p>
     * Returns the transport plugin.
     * </p>
     * 
     * @param aContext
     *            The context to be used.
     * @return The transport plugin.
     * @exception ConfigException
     *                In case the plugin cannot be extracted.
     */
    private IConfigPlugin getTransportPlugin(IConfigClientContext aContext) throws ConfigException {
        final String METHOD = "getTransportPlugin";
        LOC.entering(METHOD, new Object[]{aContext});

        IConfigManager cm = Configuration.getInstance().getConfigManager(aContext);

        // Use the transport plugin from the /system branch.
        IConfigPlugin result = cm.getConfigPlugin("/system/transport");

        LOC.exiting(METHOD, new Object[]{result});
        return result;
    }

    /**
     * <p>
     * Creates a new CTPItem out of the conf object
     * </p>
     * 
     * @param aConf
     *            The representing conf object
     * @return The resulting item.
     */
    private CTPItem createItem(IConfigurable aConf) throws ConfigException {
        final String METHOD = "createItem";
        LOC.entering(METHOD, new Object[]{aConf});

        String id = aConf.getIdValue();
        String path = aConf.getPropertyValue("path");
        String type = aConf.getPropertyValue("type");
        // The flags and refLevel must be stored on the item; if one is missing, the unboxing
        // throws a NullPointerException.
        boolean isExplicit = ((Boolean)aConf.getPropertyValueAsObject("explicit")).booleanValue();
        boolean subPlugins = ((Boolean)aConf.getPropertyValueAsObject("includeSubPlugins"))
                .booleanValue();
        boolean subClasses = ((Boolean)aConf.getPropertyValueAsObject("includeSubClasses"))
                .booleanValue();
        int refLevel = ((Integer)aConf.getPropertyValueAsObject("refLevel")).intValue();

        // An unknown type string yields a null item type, and that null is passed on into the
        // item.
        CTPItemType itemType = this.getType(type);

        CTPItem result = new CTPItem(id, path, itemType, isExplicit, subPlugins, subClasses, refLevel);

        LOC.exiting(METHOD, new Object[]{result});
        return result;
    }

    private CTPItemType getType(String aType) {
        final String METHOD = "getType";
        LOC.entering(METHOD, new Object[]{aType});

        // Stored type strings are matched against toString() of the four type constants, so
        // changing one of those strings breaks the reading of stored items.
        if (this.CONFIGURABLE_TYPE.toString().equals(aType)) {
            LOC.exiting(METHOD, new Object[]{this.CONFIGURABLE_TYPE});
            return this.CONFIGURABLE_TYPE;
        } else if (this.CONFIGCLASS_TYPE.toString().equals(aType)) {
            LOC.exiting(METHOD, new Object[]{this.CONFIGCLASS_TYPE});
            return this.CONFIGCLASS_TYPE;
        } else if (this.CONFIGPLUGIN_TYPE.toString().equals(aType)) {
            LOC.exiting(METHOD, new Object[]{this.CONFIGPLUGIN_TYPE});
            return this.CONFIGPLUGIN_TYPE;
        } else if (this.DELETION_TYPE.toString().equals(aType)) {
            LOC.exiting(METHOD, new Object[]{this.DELETION_TYPE});
            return this.DELETION_TYPE;
        } else {
            LOC.debugT(METHOD, "Unexpected type: " + aType + ".");
            LOC.exiting(METHOD, new Object[]{null});
            return null;
        }
    }

    /**
     * Writes one export mapping per root plugin into the archive. writeContent calls it after the
     * configurables and the manifest.
     */
    protected void addMappings(Set<String> rootPlugins, ZipOutputStream out) throws ImportExportConfigException {
        try {
            // Retreive the system/command plugin
            IConfigPlugin systemCommandPlugin = Configuration.getInstance().getConfigManager("local")
                    .getConfigPlugin("/system/command");
            if (systemCommandPlugin == null) {
                throw new ImportExportConfigException(
                        "unable to retrieve system plugin (/system/command) in local configuration");
            }
            // check precondition
            if (systemCommandPlugin.getConfigClass("MergeCommandMapping") == null) {
                throw new ImportExportConfigException(
                        "unable to retrieve system configclass (MergeCommandMapping) in local configuration");
            }

            String exportMappingId = null;
            String name = null; // see directly-write zip entry
            String uriPath = systemCommandPlugin.getUri() + "/";
            IConfigurable exportMapping = null;
            for (String rootPluginId : rootPlugins) {
                // start with the default id - then increase counter till no such mapping exists
                exportMappingId = "export_" + rootPluginId + "_mapping";
                int counter = 0;
                while ((systemCommandPlugin.getConfigurable(exportMappingId)) != null) {
                    exportMappingId = "export_" + rootPluginId + "_mapping_" + counter;
                    ++counter;
                }

                name = exportMappingId; // see directly-write zip entry
                // create the mapping config under the free id
                exportMapping = systemCommandPlugin.createConfigurable(exportMappingId, null, "MergeCommandMapping");
                // Each mapping points at its root plugin and requests a forced merge install on
                // import.
                exportMapping.setPropertyValue(URI, "/" + rootPluginId);
                exportMapping.setPropertyValue(COMMAND, FORCE_INSTALL);

                // write Configurable using auto-zip expansion
                name = PersistenceUtils.unescape(name); // unreserve uri before export/zip
                // The id is built the same way as in writeContent: the uri string with only its
                // last segment unescaped.
                this.writeConfigurable(out, exportMapping, uriPath + name);
            }
        } catch (ImportExportConfigException iece) {
            throw iece;
        } catch (Exception e) {
            throw new ImportExportConfigException("unexpected error adding export-mapping : " + e.toString(), e);
        }
    }
}
