package com.torberel.portal.prt.config.migration;

import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.frame.core.configuration.NameNotFoundException;
import com.sap.engine.frame.core.configuration.addons.PropertyEntry;
import com.sap.engine.frame.core.configuration.addons.PropertySheet;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.portal.prt.config.deploy.ConfigParser;
import com.torberel.portal.prt.config.deploy.PersistenceUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Migration Manager - contains methods used to extract data from CM store and populate
 * the CF DB repository.
 */
public class MigrationManager {
    // Internal type constants
    private final static String TABLE_NAME_PATTERN = "KMC_DBRM_RELATIONS";

    private final static String SELECT_QUERY_INITIAL =
            "SELECT CHILDNODEID FROM KMC_DBRM_RELATIONS WHERE PARENTNODEID IS " +
            "NULL AND NAME='com.sap.portal.runtime.config'";

    /**
     * The LEFT JOIN keeps nodes without content; their CONTENT is null, which
     * traverseConfigurationData uses to tell folder nodes from files. Columns are read by index as
     * id, name, content.
     */
    private final static String SELECT_QUERY_DATA =
            "SELECT KMC_DBRM_RELATIONS.CHILDNODEID, KMC_DBRM_RELATIONS.NAME, " +
            "KMC_DBRM_CONTENT.CONTENT " +
            "FROM KMC_DBRM_RELATIONS " +
            "INNER JOIN KMC_DBRM_NODES ON KMC_DBRM_RELATIONS.CHILDNODEID = KMC_DBRM_NODES.ID " +
            "LEFT JOIN KMC_DBRM_CONTENT ON KMC_DBRM_NODES.CONTENTID = KMC_DBRM_CONTENT.ID " +
            "WHERE KMC_DBRM_RELATIONS.PARENTNODEID = ?";

    /**
     * Archives come oldest first. processMetaArchive skips files already in base, so the earliest
     * archive carrying a file decides its content.
     */
    private final static String SELECT_QUERY_META =
            "SELECT KMC_DBRM_RELATIONS.NAME, KMC_DBRM_CONTENT.CONTENT, KMC_DBRM_NODES.INTCREATIONDATE " +
            "FROM KMC_DBRM_RELATIONS " +
            "INNER JOIN KMC_DBRM_NODES ON KMC_DBRM_RELATIONS.CHILDNODEID = KMC_DBRM_NODES.ID " +
            "LEFT JOIN KMC_DBRM_CONTENT ON KMC_DBRM_NODES.CONTENTID = KMC_DBRM_CONTENT.ID " +
            "WHERE KMC_DBRM_RELATIONS.PARENTNODEID = ? AND KMC_DBRM_RELATIONS.NAME LIKE '%.configmeta'" +
            "ORDER BY INTCREATIONDATE";

    private final static String MIGRATION_LIST = "com/torberel/portal/prt/config/migration/MigrationList.txt";
    private final static String META_SOURCE_NAME = "meta";
    private final static String DATA_SOURCE_NAME = "data";
    private final static String LIB_SOURCE_NAME = "lib";
    private final static String MIGRATION_ENTRY = "migrationPerformed";
    private final static String OLD_MIGRATION_PROP = "true";
    /**
     * These are the values of the migrationPerformed entry; needMigration(Configuration) decides
     * what each one means per mode.
     */
    private final static String MIGRATION_PENDING = "0";
    private final static String ONLINE_MIGRATION_DONE = "1";
    private final static String OFFLINE_MIGRATION_DONE = "2";

    // Instance fields
    private Connection sqlConnection;

    private PreparedStatement queryData;

    private PreparedStatement queryMeta;

    private long rootNodeDataID;

    private long rootNodeMetaID;

    private ConfigurationHandler handler;

    private Configuration baseDataRoot;

    private Configuration baseMetaRoot;

    private Configuration installDataRoot;

    private Configuration installMetaRoot;

    private Configuration localDataRoot;

    private Properties metaRepository;

    private ConfigParser parser;

    private HashMap<String, HashSet<String>> migrationMap = null;

    private Boolean isOffline;

    private Configuration rootConfiguration;

    private static final Location LOC = Location.getLocation(MigrationManager.class);

    /* Our Initiator */

    public MigrationManager(Connection connection, ConfigurationHandler handler, boolean isOffline) {
        this.sqlConnection = connection;
        this.handler = handler;
        this.isOffline = isOffline;
    }

    /*
     * Perform the migration at the specified location
     */
    public void migrate() throws MigrationException {
        try {
            if (needMigration()) {
                // Initialize the parser
                parser = new ConfigParser(false);

                // First make the magic under the CF root
                initConfigurations();

                // then check the flag of the opened CF root once more
                if (needMigration(rootConfiguration)) {
                    // This re-checks the flag on the root just opened for the migration; the first
                    // check used a root that was opened and closed on its own.
                    if (initCMSRoots()) {
                        // traverseConfigurationMeta does addFileAsStream() for the base Configurations 
                        traverseConfigurationMeta();
                        
                        // traverseConfigurationData does createProperties
                        // for the base and migrateProperties for the local 
                        // Configurations
                        traverseConfigurationData(rootNodeDataID, null);
                    }
                    // The flag is set even when initCMSRoots() found no CM table or root. A store
                    // without CM data is therefore marked migrated and is not examined again in
                    // this mode.
                    if (isOffline) {
                        setMigrationFlag(OFFLINE_MIGRATION_DONE);
                    } else {
                        setMigrationFlag(ONLINE_MIGRATION_DONE);
                    }
                }
            }

            // commit the transaction and clean up
            handler.commit();
        } catch (Exception e) {
            // Any failure skips handler.commit(), so nothing changed in this call is committed
            // here; configurations are closed in every case.
            throw new MigrationException("Cannot migrate CF data", e);
        } finally {
            try {
                handler.closeAllConfigurations();
            } catch (ConfigurationException ce) {
                LOC.errorT("Cannot close handler. Root cause: " + ce.getMessage());
            }
            try {
                if (queryData != null) {
                    queryData.close();
                }
                if (queryMeta != null) {
                    queryMeta.close();
                }
            } catch (SQLException se) {
                LOC.errorT("Cannot close statements. Root cause: " + se.getMessage());
            }
        }
    }

    private boolean needMigration(Configuration root) throws ConfigurationException {
        boolean result = false;
        if (root.existsConfigEntry(MIGRATION_ENTRY)) {
            String value = (String)root.getConfigEntry(MIGRATION_ENTRY);
            // Offline mode runs unless the flag is "2", so an earlier online run ("1") is still
            // followed by an offline one. Online mode runs only on "0" or when the entry is
            // missing.
            if (isOffline) {
                result = !OFFLINE_MIGRATION_DONE.equals(value);
            } else { // online     
                if (OLD_MIGRATION_PROP.equals(value)) {
					// This check has a side effect: in online mode a flag of "true" is rewritten
					// to "1" and reported as done. migrate() still commits the handler when no
					// migration is needed, so the rewrite is persisted there.
					setMigrationFlag(ONLINE_MIGRATION_DONE);
                    result = false;
                } else {
                    result = MIGRATION_PENDING.equals(value);
                }
            }
        } else {
            result = true; //no meta settings means no migration performed
        }
        return result;
    }

    /*
     * Will check if migration has been performed based on the flag
     * in the configuration data store.
     */
    public boolean needMigration() throws ConfigurationException {
        String subLoc = "needMigration";
        LOC.entering(subLoc);
        boolean result = false;
        try {
            // A missing CFroot means no migration was ever performed.
            Configuration root =
                    PersistenceUtils.openConfiguration(handler, "CFroot", 0);
            result = needMigration(root);
            root.close();
        } catch (NameNotFoundException ne) {
            // No root - migration needed.
            result = true;
        }
        LOC.exiting(subLoc, new Object[] { result });
        return result;
    }

    /*
     * Helper method to indicate that the migration process
     * has been performed successfully
     */
    public void setMigrationFlag(String value) throws ConfigurationException {
        Configuration root =
            PersistenceUtils.openConfiguration(handler, "CFroot", 1);
        root.modifyConfigEntry(MIGRATION_ENTRY, value, true);
    }

    /*
     * Begin the main navigation sequence.
     */
    private boolean initCMSRoots() throws SQLException {
        boolean result = false;

        // Verify if the table even exists and proceed accordingly
        DatabaseMetaData metaData = sqlConnection.getMetaData();
        // Without the CM table the method returns false and no CM query is prepared.
        ResultSet resultSet =
            metaData.getTables(null, null, TABLE_NAME_PATTERN, null);
        if (resultSet.next()) {
            resultSet.close();
            // Migration possibility - search for the base
            // root node and extract meta/data IDs
            Statement statement = sqlConnection.createStatement();
            queryData = sqlConnection.prepareStatement(SELECT_QUERY_DATA);
            queryMeta = sqlConnection.prepareStatement(SELECT_QUERY_META);

            statement.executeQuery(SELECT_QUERY_INITIAL);
            resultSet = statement.getResultSet();
            if (resultSet.next()) {
                long nodeID = resultSet.getLong(1);
                // Warnings are read before statement.close() below, since a closed Statement
                // cannot report them.
                printSQLWarnings(statement, resultSet);

                // release the first statement resource and execute a new query
                statement.close();
                // FIRST ID fetch!!!
                queryData.setLong(1, nodeID);
                resultSet = queryData.executeQuery();
                // then the second
                if (resultSet.next()) {
                    // Only the first row at each of these two levels is followed; further siblings
                    // are ignored.
                    nodeID = resultSet.getLong(1);
                    printSQLWarnings(queryData, resultSet);

                    queryData.setLong(1, nodeID);
                    resultSet = queryData.executeQuery();
                    if (resultSet.next()) {
                        // The result is true as soon as this level has a row, even if no "data" or
                        // "meta" child follows. The IDs then keep the value they already had, 0 on
                        // a fresh instance.
                        result = true;

                        // now loop through the three nodes
                        String name;
                        // SECOND ID fetch!!!!
                        nodeID = resultSet.getLong(1);
                        printSQLWarnings(queryData, resultSet);

                        queryData.setLong(1, nodeID);
                        resultSet = queryData.executeQuery();
                        while (resultSet.next()) {
                            nodeID = resultSet.getLong(1);
                            name = resultSet.getString(2);
                            if (name.equals(DATA_SOURCE_NAME)) {
                                rootNodeDataID = nodeID;
                            } else if (name.equals(META_SOURCE_NAME)) {
                                rootNodeMetaID = nodeID;
                            }
                        }
                        printSQLWarnings(queryData, resultSet);

                        // then meta one again
                        // THIRD ID fetch!!!!
                        queryData.setLong(1, rootNodeMetaID);
                        resultSet = queryData.executeQuery();
                        while (resultSet.next()) {
                            nodeID = resultSet.getLong(1);
                            name = resultSet.getString(2);
                            if (name.equals(LIB_SOURCE_NAME)) {
                                // If no "lib" child exists, rootNodeMetaID stays the "meta" node
                                // itself.
                                rootNodeMetaID = nodeID;
                                break;
                            }
                        }
                    }
                }
                printSQLWarnings(queryData, resultSet);
            } else {
                statement.close();
                LOC.infoT("Cannot find CF root 'com.sap.portal.runtime.config root' in CM Store");
            }
        } else {
            LOC.infoT("Table KMC_DBRM_RELATIONS not found");
        }

        return result;
    }

    /*
     * Migrate the Configurations.
     */
    private void initConfigurations() throws ConfigurationException,
                                             ClassNotFoundException,
                                             IOException {
        PersistenceUtils.generateCFStructure(handler);
        rootConfiguration =
                PersistenceUtils.openConfiguration(handler, "CFroot", 1);

        baseMetaRoot =
                PersistenceUtils.openConfiguration(handler, "CFroot/base/meta", 1);
        baseDataRoot =
                PersistenceUtils.openConfiguration(handler, "CFroot/base/data", 1);

        installMetaRoot =
                PersistenceUtils.openConfiguration(handler, "CFroot/install/meta", 1);
        installDataRoot =
                PersistenceUtils.openConfiguration(handler, "CFroot/install/data", 1);

        localDataRoot =
                PersistenceUtils.openConfiguration(handler, "CFroot/local/data", 1);

        metaRepository = PersistenceUtils.loadMetaRepository(installMetaRoot, parser);
    }


    /*
     * Traverse the CM meta representative node and extracts the (class).configmeta
     * structures from underneath.
     */
    private void traverseConfigurationMeta() throws SQLException,
                                                    ConfigurationException,
                                                    IOException {
        // do data fetch
        queryMeta.setLong(1, rootNodeMetaID);
        ResultSet resultSet = queryMeta.executeQuery();
        while (resultSet.next()) {
            // iterate through the returned configmeta jar archives
            String name = resultSet.getString(1);
            Blob blob = resultSet.getBlob(2);
            // Each archive is handled on its own. A failing one, including a row with no content,
            // is logged and the remaining archives still run.
            try {
                // for each archive
                InputStream is = blob.getBinaryStream();
                byte[] bytes = PersistenceUtils.readInputStreamInByteArray(is);
                is.close();
                ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(bytes));
                processMetaArchive(name, zis);
            } catch (Exception e) {
                LOC.traceThrowableT(Severity.ERROR, "Cannot migrate [" + name +
                                                    "] configuration meta archive", e);
            }            
        }
        // The meta repository changes gathered by processMetaArchive are held in memory and stored
        // only once, after all archives.
        printSQLWarnings(queryMeta, resultSet);

        // finally - update the meta repository in the persistence
        PersistenceUtils.storeMetaRepository(installMetaRoot, metaRepository);
    }

    /*
     * Extracts an entry from a zip packaged stream and stores the extracted
     * properties in both the Jar file representation and the meta object
     * repository (for faster access).
     */
    private void processMetaArchive(String name, ZipInputStream zis) throws IOException,
                                                                        ConfigurationException {
        ZipEntry zipEntry;
        boolean exist;

        // loop through all the files in the archive
        while ((zipEntry = zis.getNextEntry()) != null) {
            String entryName = zipEntry.getName();
            // check if we are interested in the file
            if (entryName.endsWith(".cc.xml") || 
                entryName.endsWith(".properties")) {
                // Split the entry name into the file name and its path
                String fileName = entryName;
                String path = null;
                // Example: "a/b/Foo.cc.xml" gives path "a/b" and fileName "Foo.cc.xml". An entry
                // without '/' is stored directly under the meta root.
                int index = entryName.lastIndexOf('/');
                if (index != -1) {
                    fileName = entryName.substring(index + 1);
                    path = entryName.substring(0, index);
                }
                fileName = PersistenceUtils.escape(fileName);
                
                // first check if the file already exists in the install root
                Configuration subCfg = installMetaRoot;
                exist = false;
                if (path != null) {
                    try {
                        // Install meta takes precedence, so a file present there is never copied
                        // to base. A missing install sub path counts as the file being absent.
                        subCfg = installMetaRoot.getSubConfiguration(path);
                        exist = subCfg.existsFile(fileName);
                    } catch (NameNotFoundException ne) {
                    	// already set exist = false
                    }
                } else {
                    exist = subCfg.existsFile(fileName);
                }
                if (!exist) {
					// Check for existance in the base repository
					// It is possible to have duplicated config classes
					Configuration storeCfg = baseMetaRoot;
					if (path!= null) {
						// This creates the path in base even when the file then turns out to exist
						// there already.
						storeCfg = baseMetaRoot.createSubConfigurationHierachy(path);	                        			
					}
					// A file already in base came from an earlier archive and is skipped. Reads
					// from ZipInputStream stop at the end of the current entry, so only this
					// file's bytes are read; they are reused for both storing and parsing.
					if (!storeCfg.existsFile(fileName)) {
						// read the zip data bytes
						byte[] bytes = PersistenceUtils.readInputStreamInByteArray(zis);
	
						// within the APPROPRIATE sub repository
						storeCfg.addFileAsStream(fileName, new ByteArrayInputStream(bytes));
	
						// store all the cc.xml entries in the meta location
						if (fileName.endsWith(".cc.xml")) {
							try {
								ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
								// Example: "Foo.cc.xml" gives the key "Foo"; the key is taken from
								// the escaped file name.
								String keyName = fileName.substring(0, fileName.length() - ".cc.xml".length());
								Properties props = parser.parse(bais, "configclass.dtd", "ConfigClass");
								props.setProperty("##_class_##", keyName);
	
								PersistenceUtils.updateMetaRepository(metaRepository, path, keyName, props);
							} catch (Exception e) {
								LOC.traceThrowableT(Severity.ERROR, "Cannot parse [" + entryName +
																	"] from [" + name +
																	"] configuration meta archive", e);
								// continue skips closeEntry(), but getNextEntry() closes the
								// current entry itself. The file is already stored in base here,
								// so a parse failure leaves it in base without a meta repository
								// entry.
								continue;
							}          
						}
					} else {
			            if (LOC.beWarning()) {
		                    LOC.warningT("Entry [" + entryName + "] from [" + name +
									"] configmeta is duplicate and will be skipped");
			            }
					}
                } else {
                    if (LOC.bePath()) {
                        LOC.pathT("Entry [" + entryName + "] from [" + name +
                                    "] configmeta exists in install root and will be skipped");
                    }
                } 
            } 
            // close the current entry, but keep the stream open
            zis.closeEntry();
        }
        // close the stream as it is no longer needed
        zis.close();
    }

    /*
     * Traverse the CM recursively data representative node and populate the
     * CF install data root with the appropriate the (name).co structures from underneath.
     */
    private void traverseConfigurationData(long parentNodeId,
                                           String cfgPath) throws SQLException {

        // perform the query result retrieval
        queryData.setLong(1, parentNodeId);
        ResultSet resultSet = queryData.executeQuery();

        // queryData is the one PreparedStatement reused at every level, and executing it again
        // closes the ResultSet it returned. So child nodes are only collected here and visited
        // after this loop has ended and the result set is closed.
        ArrayList<Long> ids = new ArrayList<Long>();
        ArrayList<String> names = new ArrayList<String>();
        long id;
        String name;

        /*
         * This loop will process the current CM node and check for a (name).co.xml structure
         * under it. If one exists its properties are migrated or created.
         */
        while (resultSet.next()) {
            id = resultSet.getLong(1);
            name = resultSet.getString(2);
            Blob blob = resultSet.getBlob(3);

            // Rows without content are intermediate nodes. Rows with content but without the
            // ".co.xml" suffix are ignored.
            if (blob == null) {
                // save intermediate nodes IDs and go only for those AFTER
                ids.add(id);
                names.add(name);
            } else if (name.endsWith(".co.xml")) {
                try {
                    // do we have data or only references?
                    InputStream is = blob.getBinaryStream();
                    byte[] bytes = PersistenceUtils.readInputStreamInByteArray(is);
                    is.close();
                    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                    Properties props = parser.parse(bais, "configurable.dtd", "Configurable");

                    // prepare the property sheet's name
                    String keyName = name.substring(0, name.length() -
                                                       ".co.xml".length());
                    // Example: cfgPath "a/b" and name "x.co.xml" give keyName "x", psName "x.co"
                    // and path "a/b/x.co". At the top level the path is just "x.co".
                    String psName = keyName + ".co";
                    String propertySheetPath =
                        cfgPath == null ? psName : cfgPath + '/' + psName;

                    // check if this property sheet exist in install structure
                    // which means DB patches have been loaded
                    boolean exist = false;
                    try {
                        installDataRoot.getSubConfiguration(propertySheetPath);
                        exist = true;
                    } catch (NameNotFoundException ne) {
                        // take the basic root location
                    	// and existence flag remains false 
                    }
                    // An object already under install data is merged into the sheet at the same
                    // path under local data. Otherwise a new sheet is created under base data. If
                    // the local path is missing, getSubConfiguration throws and the object is only
                    // logged.
                    if (exist) {
                        // MIGRATE the new properties for the existing PropertySheet
                        PropertySheet propertySheet =
                            localDataRoot.getSubConfiguration(propertySheetPath).getPropertySheetInterface();
                        migrateProperties(propertySheet, props, keyName);
                    } else {
                        // OR create new property sheet as usual
                        Configuration base;
                        if (cfgPath == null) {
                            base = baseDataRoot;
                        } else {
                            base =
 baseDataRoot.createSubConfigurationHierachy(cfgPath);
                        }
                        PropertySheet propertySheet =
                            base.createSubConfiguration(psName, 1).getPropertySheetInterface();
                        createProperties(propertySheet, props);
                    }
                } catch (Exception e) {
                    LOC.traceThrowableT(Severity.ERROR, "Cannot migrate [" + cfgPath + '/' +
                                                        name + ']', e);
                }
            }
        }
        resultSet.close();

        // now dive into the successors and repeat
        for (int i = 0; i < ids.size(); i++) {
            name = names.get(i);
            String newPath = cfgPath == null ? name : cfgPath + '/' + name;
            // Skip the system node!!!
            if (!newPath.equals("system")) {
                traverseConfigurationData(ids.get(i).longValue(), newPath);
            }
        }
    }

    /*
     * Processes a parsed property hierarchy (from a ConfigObject) and stores
     * the contained properties in the specified underlying property sheet.
     */
    private void createProperties(PropertySheet propertySheet,
                                  Properties objectProps) throws ConfigurationException {

        // scan through all top level properties
        Set<Object> keys = objectProps.keySet();
        for (Object key : keys) {
            String name = (String)key;
            String value = objectProps.getProperty(name);
            // check if the property exists
            if (propertySheet.existsPropertyEntry(name)) {
                PropertyEntry entry = propertySheet.getPropertyEntry(name);
                // An existing entry whose stored value equals the CM value is left alone. A
                // differing one gets the CM value as its default, not as its value.
                if (!entry.getDBValue().equals(value)) {
                    entry.setDefault(value);
                }
            } else {
                // create the property entry as usual
                propertySheet.createPropertyEntry(name, value, null);
            }
        }
    }

    /*
     * Processes a parsed property hierarchy (from a ConfigObject) and stores
     * the contained properties in the specified underlying property sheet.
     */
    private void migrateProperties(PropertySheet propertySheet,
                                   Properties objectProps,
                                   String configName) throws Exception {

        // get migration list
        HashMap<String, HashSet<String>> map = getMigrationList();

        // scan through all top level properties
        Set<Object> keys = objectProps.keySet();
        for (Object key : keys) {
            String name = (String)key;
            String value = objectProps.getProperty(name);
            // check if the property exists
            if (propertySheet.existsPropertyEntry(name)) {
                // check if this property inherited or not
                PropertyEntry entry = propertySheet.getPropertyEntry(name);
                String entryValue = entry.getDBValue().toString();
                // Only inherited entries whose stored value differs from the CM value are touched.
                // Non-inherited entries keep their value whatever the CM store holds.
                if (entry.isInherited() && !entryValue.equals(value)) {
                    // Check if this property exist in migration list
					// If yes - leave the DEFAULT old value
					// If no - take over the old one as basic property for the SDA 
                    String migrationKey =
                        configName + ":" + objectProps.getProperty("#_configclass");
                    // The key joins configName and the "#_configclass" property, e.g.
                    // "urlgenerator:URLGeneratorService". A missing class property yields
                    // "<name>:null", which matches no listed key, so the CM value is taken.
                    HashSet<String> propertiesSet = map.get(migrationKey);
                    // Listed properties keep the current entry value, apart from the two special
                    // cases below. Unlisted ones are overwritten with the CM value.
                    if (propertiesSet != null && propertiesSet.contains(name)) {
						// perform correction of the URLGeneratorService properties
						if (migrationKey.equals("urlgenerator:URLGeneratorService")) {
							// For these resource keys the CM value is taken only if it holds
							// neither "<%" nor "%>"; otherwise the current value stays.
							if (
								(key.equals("userresource") ||
								 key.equals("roleresource") ||
								 key.equals("groupresource") ||
								 key.equals("userresource-photo") ||
								 key.equals("userresource-rdf") ||
								 key.equals("userresource-vcard")) &&
								value.indexOf("<%") == -1 &&
								value.indexOf("%>") == -1
							) {
		                        LOC.debugT("No place holders found in 'urlgenerator:URLGeneratorService' property '"
											+ key + "', so take old value = '" + value + "'.");
								entry.setValue(value);
							}
						} else if (migrationKey.equals("userhome:UserhomeRepositoryFilter")) {
							// Both folders are appended only when absent. The first test has no
							// leading ", " and the second does. Example: "a:b" becomes "a:b,
							// wastebasket:Deleted Items, shoppingbasket:Items to Download".
							if (key.equals("urls")) {
								// append special folders only if such are missing
								if (value.indexOf("wastebasket:Deleted Items") == -1) {
									value += ", wastebasket:Deleted Items";
								}
								if (value.indexOf(", shoppingbasket:Items to Download") == -1) {
									value += ", shoppingbasket:Items to Download";
								}
								LOC.debugT("Append special folders for 'userhome:UserhomeRepositoryFilter' " +
										   "property 'urls': old value = '" + value + "'.");
								entry.setValue(value);
							}
						}
                        LOC.debugT("Key '" + key + "' exist in migration list for '"
                                    + configName + "' so new value '" + entryValue + "' will stay.");
                    } else {
                        entry.setValue(value);
                    }
                }
            } else {
                // create the property entry as usual
                // this is the case when additional property appears in new DB patches
                // which jar structure is still created
                propertySheet.createPropertyEntry(name, value, null);
            }
        }
    }

    /*
     * Initialize HashMap lazy with the Migration List.
     */
    private HashMap<String, HashSet<String>> getMigrationList() throws IOException {
        LOC.entering();
        final String METHOD = "migrate(String, Object)";
        if (migrationMap == null) {
            HashMap<String, HashSet<String>> tmpMap = new HashMap<String, HashSet<String>>();
            try (InputStream is =
                    this.getClass().getClassLoader().getResourceAsStream(MIGRATION_LIST);
                 BufferedReader reader =
                    new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
                String line;
                // Read list and parse
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // Each line reads "key;property", split at the first ';' and trimmed, e.g.
                    // "urlgenerator:URLGeneratorService;userresource". Blank lines are skipped.
                    // Lines without ';' or with an empty half are logged at debug and ignored.
                    // Repeated keys collect their properties in one set.
                    if (!line.isEmpty()) {
		                int index = line.indexOf(';');
		                if (index != -1) {
		                    String key = line.substring(0, index).trim();
		                    String property = line.substring(index + 1).trim();
		                    if (!key.isEmpty() && !property.isEmpty()) {
								HashSet<String> set = tmpMap.get(key);
								if (set != null) {
							    	set.add(property);
								} else {
							    	set = new HashSet<String>();
							    	set.add(property);
							    	tmpMap.put(key, set);
								}
                            } else {
                                LOC.debugT(METHOD, "Incorrect format: empty key or property = '" + line + "'");
                            }
                        } else {
                            LOC.debugT(METHOD, "Incorrect format: line = '" + line + "'");
                        }
                    }
                } 
                LOC.debugT(METHOD, "Migration List = '" + tmpMap + "'");
            } catch (IOException e) {
                LOC.traceThrowableT(Severity.ERROR, "Cannot initialize Migration List", e);
                throw e;
            }
            // The map is cached only after a full read. After an IOException migrationMap stays
            // null, so the next call reads the list again.
            migrationMap = tmpMap;
        }
        LOC.exiting();
        return migrationMap;
    }

    /*
     * Prints all warnings related to the SQL Statement and ResultSet objects.
     */
    private void printSQLWarnings(Statement statement, ResultSet resultSet) {
        // Warnings are read only when the warning level is on, and each one goes to both the log
        // and System.out. A failure to read them is logged, never thrown.
        if (LOC.beWarning()) {
            try {
                SQLWarning warn;
                for (warn = statement.getWarnings(); warn != null; warn = warn.getNextWarning()) {
                    LOC.warningT(warn.getMessage());
                    System.out.println(warn.getMessage());
                }
                for (warn = resultSet.getWarnings(); warn != null; warn = warn.getNextWarning()) {
                    LOC.warningT(warn.getMessage());
                    System.out.println(warn.getMessage());
                }
            } catch (SQLException se) {
                LOC.warningT("Cannot print SQL statement warnings. Root cause: " + se.getMessage());
            }
        }
    }
}
