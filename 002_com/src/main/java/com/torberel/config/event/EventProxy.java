/*
 * Receives and sends the cluster messages that keep each node's local configuration cache in step
 * with changes made elsewhere, and fires configuration events for what changed. Single updates
 * travel as a configurable URI string; deploys and imports travel as one zipped, serialized list
 * of four file lists. receive dispatches on the message type: single updates go straight to the
 * owning plugin, while multiple updates are unpacked and replayed by processMultipleUpdate. The
 * constructor must finish before messages arrive, because receive relies on access, currentId and
 * configEventService being set.
 */
package com.torberel.config.event;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.cluster.ClusterException;
import com.sap.engine.frame.cluster.message.ListenerAlreadyRegisteredException;
import com.sap.engine.frame.cluster.message.MessageAnswer;
import com.sap.engine.frame.cluster.message.MessageContext;
import com.sap.engine.frame.cluster.message.MessageListener;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.config.fwk.CannotAccessConfigException;
import com.torberel.config.fwk.ConfigException;
import com.torberel.config.fwk.ConfigUri;
import com.torberel.config.fwk.InitialConfigException;
import com.torberel.config.fwk.data.ConfigPlugin;
import com.torberel.config.fwk.data.Configurable;
import com.torberel.config.fwk.data.ConfigurationAccess;
import com.torberel.config.fwk.data.PersistentStorage;
import com.torberel.portal.prt.config.deploy.DeployInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class EventProxy implements MessageListener {

    private static final Location LOC = Location.getLocation(EventProxy.class);
    
    private MessageContext messageContext;
    private ConfigurationAccess access;
    private ConfigEventService configEventService;
    /**
     * Cluster id of this node, compared with the sender id in receive to tell the node's own
     * messages from those of other nodes.
     */
    private int currentId;
    /**
     * Read once at construction; when false, multiple updates still refresh the cache but fire no
     * events.
     */
    private boolean fireMultipleUpdateEvents;
    
    /**
     * Cluster message types. ADD, REMOVE and REPLACE carry a configurable URI as the body; DEPLOY
     * and IMPORT carry a zipped, serialized list of four file lists. updateLocally reports its
     * change with ConfigPlugin's EVENT_ codes, or EVENT_UNDEFINED for none.
     */
    public static final int TYPE_ADD = 0;
    public static final int TYPE_REMOVE = 1;
    public static final int TYPE_REPLACE = 2;
    public static final int TYPE_DEPLOY = 3;
    public static final int TYPE_IMPORT = 4;

    public EventProxy(ApplicationServiceContext context, ConfigurationAccess access)
                                                  throws InitialConfigException {
        this.access = access;
        messageContext = context.getClusterContext().getMessageContext();
        currentId =  context.getClusterContext().getClusterMonitor().
                                   getCurrentParticipant().getClusterId();
        configEventService = (ConfigEventService) access.getConfigEventServiceInstance();
        // Whether events are fired for configurables changed by multiple updates
        fireMultipleUpdateEvents = Boolean.parseBoolean(
            context.getServiceState().getProperty("events.on.upgrade", "true"));
        try {
            // Registered last, so every field is already set when the first message is delivered;
            // a second registration fails and is reported as an InitialConfigException.
            messageContext.registerListener(this);
        } catch (ListenerAlreadyRegisteredException e) {
            throw new InitialConfigException("Unable to register message listener", e);
        }
    }

    public void destroy() {
        messageContext.unregisterListener();
    }

    /**
     * Errors are logged, not thrown, so one bad message never stops the listener; message types
     * other than the five constants are ignored.
     */
    public void receive(int clusterId, int messageType, 
                        byte[] body, int offset, int length) {
        final String subloc = "receive";
        LOC.entering(subloc, new Object[] {Integer.valueOf(clusterId), Integer.valueOf(messageType)});
        switch (messageType) {
            case TYPE_ADD:
            case TYPE_REMOVE:
            case TYPE_REPLACE:
                // Decoded with the platform default charset, matching the getBytes call in
                // sendSingleUpdate.
                String uri  = new String(body, offset, length);
                // Splits at the last slash, e.g. "a/b/c" gives plugin path "a/b" and name "c"; a
                // URI with no slash, such as "c", is looked up in the root plugin.
                int index = uri.lastIndexOf('/');
                String path;
                String name;
                if (index != -1) {
                    path = uri.substring(0, index);
                    name = uri.substring(index + 1);
                } else {
                    path = "";
                    name = uri;
                }
                try {
                    int eventType = ConfigPlugin.EVENT_UNDEFINED;
                    ConfigPlugin plugin = (ConfigPlugin) access.getConfigManager().getConfigPlugin(path);
                    // For another node's change, updateLocally reloads the configurable and
                    // reports what happened; for this node's own message the cache already holds
                    // the change, so the event type is read from whether the configurable exists
                    // now.
                    if (clusterId != currentId) {
                        eventType = plugin.updateLocally(name);
                    } else {
                        // Found with TYPE_ADD gives ADD, found with REMOVE or REPLACE gives
                        // UPDATE, and not found gives DELETE whatever the message type.
                        if (plugin.getConfigurable(name) != null) {
                            if (messageType == TYPE_ADD) {
                                eventType = ConfigPlugin.EVENT_ADD;
                            } else {
                                eventType = ConfigPlugin.EVENT_UPDATE;
                            }
                        } else {
                            eventType = ConfigPlugin.EVENT_DELETE;
                        }
                    }
                    // EVENT_UNDEFINED means nothing changed, so no event is fired.
                    if (eventType != ConfigPlugin.EVENT_UNDEFINED) {
                        ConfigUri configUri = new ConfigUri(uri, Configurable.CONFIGURABLE);
                        ConfigEvent configEvent = new ConfigEvent(getType(eventType), configUri);
                        configEventService.configEvent(configEvent);
                    }
                } catch (Exception e) {
                    LOC.traceThrowableT(Severity.ERROR, subloc, 
                        "Cannot update configurable [" + uri + "]", e);
                }
                break;
            case TYPE_DEPLOY:
            case TYPE_IMPORT:
                ArrayList<ArrayList<String>> list = null;
                try {
                    // The sender writes exactly one zip entry, so positioning on the first entry
                    // is enough to reach the serialized list.
                    ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(
                                                                body, offset, length));
                    zis.getNextEntry();
                    ObjectInputStream ois = new ObjectInputStream(zis) {
                        // Only ArrayList and String may be resolved; any other class in the stream
                        // raises InvalidClassException, which ends up in the catch below and is
                        // logged.
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc)
                                throws IOException, ClassNotFoundException {
                            String className = desc.getName();
                            if (!ArrayList.class.getName().equals(className)
                                    && !String.class.getName().equals(className)) {
                                throw new InvalidClassException(className,
                                    "Unexpected class in multiple update list");
                            }
                            return super.resolveClass(desc);
                        }
                    };
                    // list stays null in the log message if reading fails before this assignment.
                    list = (ArrayList<ArrayList<String>>) ois.readObject();
                    ois.close();
                    zis.close();
                    processMultipleUpdate(list);
                } catch (Exception e) {
                    LOC.traceThrowableT(Severity.ERROR, subloc, 
                        "Cannot process multiple update list [" + list + "]. Details: " +
                        e.getMessage(), e);
                }
                break;
        }
        LOC.exiting(subloc);
    }

    /**
     * The four lists arrive in the order sendMultipleUpdate adds them: deleted classes, added
     * classes, deleted configurables, added configurables. Classes are handled before
     * configurables so configurables are reloaded against the new class definitions.
     */
    private void processMultipleUpdate(ArrayList<ArrayList<String>> list) 
                                                throws ConfigException {
        ArrayList<String> deletedConfigClasses = list.get(0);
        ArrayList<String> addedConfigClasses = list.get(1);
        ArrayList<String> deletedConfigurables = list.get(2);
        ArrayList<String> addedConfigurables = list.get(3);

        // Emptied plugins are only collected here and removed after the added classes are applied,
        // so a plugin that gets a class back in the same update is not dropped.
        HashSet<ConfigPlugin> markedForDeletion = new HashSet<ConfigPlugin>();
        PersistentStorage storage = access.getConfigManager().getPersistentStorage();
        for (String file : deletedConfigClasses) {
            if (file.endsWith(".cc.xml")) {
                // A class file found in both the deleted and added lists was replaced, so it is
                // not deleted here; the added loop handles it.
                if (!addedConfigClasses.contains(file)) {
                    // E.g. "a/b/x.cc.xml" becomes path "a/b" and class name "x".
                    file = file.substring(0, file.length() - ".cc.xml".length());
                    int index = file.lastIndexOf('/');
                    String path;
                    String name;
                    if (index != -1) {
                        path = file.substring(0, index);
                        name = file.substring(index + 1);
                    } else {
                        path = "";
                        name = file;
                    }
                    ConfigPlugin plugin = (ConfigPlugin) access.getConfigManager().
                                                    getConfigPlugin(path);
                    plugin.deleteConfigClass(name);
                    if (plugin.isEmpty()) {
                        markedForDeletion.add(plugin);
                    }
                }
            } else {
                // Any file that is not a class file is taken to be a ".properties" bundle, e.g.
                // "a/b/x.properties" drops cached key "/a/b/x".
                String key = "/" + file.substring(0, file.length() - ".properties".length());
                storage.getCachedBundleProperties().remove(key);
            }
        }
        for (String file : addedConfigClasses) {
            if (file.endsWith(".cc.xml")) {
                int index = file.lastIndexOf('/');
                String path;
                String name;
                if (index != -1) {
                    path = file.substring(0, index);
                    name = file.substring(index + 1);
                } else {
                    path = "";
                    name = file;
                }
                ConfigPlugin plugin = (ConfigPlugin) 
                    access.getConfigManager().getConfigPlugin(path);
                // Missing plugins along the path are created so the new class has a home.
                if (plugin == null) {
                    plugin = access.getConfigManager().createConfigPlugin(path);
                }
                plugin.addConfigClass(name);
            } else {
                // an added or changed bundle drops its cached texts, as a deleted one does
                storage.getCachedBundleProperties().remove("/" + file.substring(0, file.length() - ".properties".length()));
            }
        }
        // removePlugin checks isEmpty again, so a plugin refilled by the added loop stays.
        for (ConfigPlugin plugin : markedForDeletion) {
            removePlugin(plugin);
        }
        for (String file : deletedConfigurables) {
            // As with classes, a configurable in both lists is only reloaded once, by the added
            // loop.
            if (!addedConfigurables.contains(file)) {
                // E.g. "a/b/c.co.xml" gives path "a/b" and name "c".
                file = file.substring(0, file.length() - ".co.xml".length());
                String path;
                String name;
                int index = file.lastIndexOf('/');
                if (index != -1) {
                    path = file.substring(0, index);
                    name = file.substring(index + 1);
                } else {
                    path = "";
                    name = file;
                }
                updateConfigurable(path, name);
            }
        }
        for (String file : addedConfigurables) {
            file = file.substring(0, file.length() - ".co.xml".length());
            String path;
            String name;
            int index = file.lastIndexOf('/');
            if (index != -1) {
                path = file.substring(0, index);
                name = file.substring(index + 1);
            } else {
                path = "";
                name = file;
            }
            updateConfigurable(path, name);
        }
    }

    /**
     * Climbs the tree: each emptied plugin is detached from its parent and the parent is then
     * checked in turn, so a chain of plugins left empty by the deletion is removed bottom-up.
     * Recursion stops at the first plugin that still has content.
     */
    private void removePlugin(ConfigPlugin plugin) throws CannotAccessConfigException {
        if (plugin.isEmpty()) {
            // remove the empty plugin from its parent and continue upwards with the parent
            ConfigPlugin parent = (ConfigPlugin) plugin.getParent();
            if (parent != null) {
                parent.removePlugin(plugin.getName());
                removePlugin(parent);
            } else {
                // A plugin without a parent is removed by name from the root plugin.
                parent = (ConfigPlugin) access.getConfigManager().getConfigPlugin("");
                parent.removePlugin(plugin.getName());
            }
        }
    }

    /**
     * A path with no plugin on this node is skipped, since there is nothing cached to refresh
     * there.
     */
    private void updateConfigurable(String path, String name) 
                                      throws ConfigException {
        ConfigPlugin plugin = (ConfigPlugin) access.getConfigManager().getConfigPlugin(path);
        if (plugin != null) {
            int eventType = plugin.updateLocally(name);
            if (fireMultipleUpdateEvents && (eventType != ConfigPlugin.EVENT_UNDEFINED)) {
                // With an empty path the event URI becomes "/" + name.
                ConfigUri configUri = new ConfigUri(path + '/' + name, Configurable.CONFIGURABLE);
                ConfigEvent configEvent = new ConfigEvent(getType(eventType), configUri);
                configEventService.configEvent(configEvent);
            }
        } // else don't modify the local cache
    }

    /**
     * Returns null for EVENT_UNDEFINED or any other code; both callers only call it after ruling
     * out EVENT_UNDEFINED.
     */
    private ConfigEvent.Type getType(int type) {
        switch (type) {
            case ConfigPlugin.EVENT_ADD:
                return ConfigEvent.CONFIGURABLE_ADDED;
            case ConfigPlugin.EVENT_UPDATE:
                return ConfigEvent.CONFIGURABLE_UPDATED;
            case ConfigPlugin.EVENT_DELETE:
                return ConfigEvent.CONFIGURABLE_DELETED;
        }
        return null;
    }

    /**
     * Synchronous requests get no answer; all handling is in receive.
     */
    public MessageAnswer receiveWait(int clusterId, int messageType, 
                byte[] body, int offset, int length) throws Exception {
        return null;
    }

    public void sendSingleUpdate(String name, int type) throws ClusterException {
        // Encoded with the platform default charset, which receive also uses to decode.
        byte[] body = name.getBytes();
        messageContext.send(0, (byte) 2, type, 
                            body, 0, body.length);
    }

    /**
     * The lists of all infos are merged into the four lists taken from the first info, keeping the
     * order processMultipleUpdate expects; with no infos the outer list is sent empty.
     */
    public void sendMultipleUpdate(DeployInfo[] infos, int type) throws ClusterException {
        // merge the information from all deploy infos
        ArrayList<ArrayList<String>> list = new ArrayList<ArrayList<String>>();
        if (infos.length > 0) {
            list.add(infos[0].getDeletedConfigClasses());
            list.add(infos[0].getAddedConfigClasses());
            list.add(infos[0].getDeletedConfigurables());
            list.add(infos[0].getAddedConfigurables());
            if (infos.length > 1) {
                for (int i = 1; i < infos.length; i++) {
                    list.get(0).addAll(infos[i].getDeletedConfigClasses());
                    list.get(1).addAll(infos[i].getAddedConfigClasses());
                    list.get(2).addAll(infos[i].getDeletedConfigurables());
                    list.get(3).addAll(infos[i].getAddedConfigurables());
                }
            }
        }
        // prepare the single message body as a zipped serialized list
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(baos);
        try {
            zos.putNextEntry(new ZipEntry("object.bin"));
            ObjectOutputStream oas = new ObjectOutputStream(zos);
            oas.writeObject(list);
            oas.close();
            zos.close();
        } catch (IOException e) {
            throw new ClusterException("Cannot serialize deploy info list", e);
        }
        // Read only after the streams are closed, so the zip data is complete.
        byte[] body = baos.toByteArray();
        messageContext.send(0, (byte) 2, type, 
                            body, 0, body.length);
    }
}
