package com.torberel.portal.prt.config.deploy;

import com.sap.engine.frame.cluster.ClusterException;
import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.frame.core.configuration.InvalidPersistentDataStreamException;
import com.sap.engine.frame.core.configuration.NameNotFoundException;
import com.sap.engine.frame.core.configuration.addons.PropertyEntry;
import com.sap.engine.frame.core.configuration.addons.PropertySheet;
import com.sap.nw.kmc.readonly.api.ReadOnlyException;
import com.sap.nw.kmc.readonly.api.ReadOnlyHandler;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.config.event.EventProxy;
import com.torberel.config.fwk.CannotAccessConfigException;
import com.torberel.config.fwk.IConfigAttribute;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.config.fwk.data.ConfigManager;
import com.torberel.config.fwk.util.ConfigUtil;
import com.torberel.portal.prt.service.config.ConfigService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.xml.sax.SAXException;

/**
 * Title:			   Deployer<br>
 * Description:   Deployer class represents the main functionality for<br>
 *                configuration archives deployment processing.<br>
 */
public class Deployer {

  public static final String MANIFEST = "META-INF/MANIFEST.MF";
  public static final String META_REPOSITORY = "metarepository.bin";
  public static final String CFG_ROOT = "CFroot";
  public static final String CFG_BASE_ROOT = "base";
  public static final String CFG_INSTALL_ROOT = "install";
  public static final String CFG_LOCAL_ROOT = "local";
  public static final String CFG_META_ROOT = "meta";
  public static final String CFG_DATA_ROOT = "data";

  public static final String CONFIG_CLASS_MARKER = "##_class_##";
  public static final String CONFIG_OBJECT_EXT = ".co.xml";
  public static final String CONFIG_CLASS_EXT = ".cc.xml";
  public static final String CO_PROPS_PS_EXT = ".co";
  public static final String PROPERTIES_EXT = ".properties";
  public static final String META_ARCHIVE_EXT = ".configmeta";
  
  public static final String META_ARCHIVE_LOCATION = CFG_INSTALL_ROOT + "/" + CFG_META_ROOT + "/lib/";
  public static final String DATA_ARCHIVE_LOCATION = CFG_INSTALL_ROOT + "/" + CFG_DATA_ROOT + "/";
  public static final String CA_OWNER = "CA-Configurable-Owners";
  public static final String DEPLOY_INFO_EXT = ".dinfo";
  public static final String DEPLOYMENT_MONITOR_PLUGIN = "system/deployment";

  private static final Location LOC = Location.getLocation(Deployer.class);

  private Properties metaRepository;
  private boolean metaRepositoryChanged = false;
  private ConfigParser parser;
  private ConfigurationHandler handler;
  private Configuration baseDataRoot;
  private Configuration baseMetaRoot;
  private Configuration installDataRoot;
  private Configuration installMetaRoot;
  private Configuration localDataRoot;
  private Configuration applicationRoot;
  private HashSet<Configuration> forDeletion;

  /**
	* Creates Deployer object.
	*
	* @param handler ConfigurationHandler for configurations opening
	* @param applicationRoot Configuration for application related data storing.
	* @throws DeployerException if Deployer cannot be created.
	*/
  public Deployer(ConfigurationHandler handler, Configuration applicationRoot) throws DeployerException {
    try {
      this.handler = handler;
      // DTD checking is on unless the "dtd.check" property is set to something other than "true".
      boolean dtdCheck = Boolean.parseBoolean(ConfigService.getConfigService().getProperty("dtd.check", "true"));
      this.parser = new ConfigParser(dtdCheck);
      this.forDeletion = new HashSet<Configuration>();
      this.applicationRoot = applicationRoot;
      initConfigurations(handler);
    } catch (Exception e) {
      throw new DeployerException("Cannot construct Deployer object", e);
    }
  }

  /**
	* Open and initalize all needed configurations.
	*
	* @param handler ConfigurationHandler for configurations opening
	* @throws ConfigurationException if cannot open given configuration
	* @throws ClassNotFoundException is unable to locate the class definition 
	* @throws IOException if cannot create given configuration
	*/
  private void initConfigurations(ConfigurationHandler handler)
      throws ConfigurationException, ClassNotFoundException, IOException {
    // The CFroot structure is created before the five roots are opened, so the opens below find
    // their paths.
    PersistenceUtils.generateCFStructure(handler);
    this.baseMetaRoot = PersistenceUtils.openConfiguration(handler,
        CFG_ROOT + "/" + CFG_BASE_ROOT + "/" + CFG_META_ROOT, 1);
    this.baseDataRoot = PersistenceUtils.openConfiguration(handler,
        CFG_ROOT + "/" + CFG_BASE_ROOT + "/" + CFG_DATA_ROOT, 1);
    this.installMetaRoot = PersistenceUtils.openConfiguration(handler,
        CFG_ROOT + "/" + CFG_INSTALL_ROOT + "/" + CFG_META_ROOT, 1);
    this.installDataRoot = PersistenceUtils.openConfiguration(handler,
        CFG_ROOT + "/" + CFG_INSTALL_ROOT + "/" + CFG_DATA_ROOT, 1);
    this.localDataRoot = PersistenceUtils.openConfiguration(handler,
        CFG_ROOT + "/" + CFG_LOCAL_ROOT + "/" + CFG_DATA_ROOT, 1);
  }

  /**
	* Imports the given archive into Configuration Framework.
	* This is under ReadOnly.
	*
	* @param archive Configuration archive file.
	* @param isPreview if its true archive will be only previewed.
	*                  if its false archive will be imported.
	* @return deploy info object created after the import.
	* @throws DeployerException			 
    */
  public DeployInfo importConfigurationArchive(File archive, boolean isPreview) throws DeployerException {
    // The stream is closed inside importConfigurationArchiveInternal once it has been read fully
    // into memory, and here as well when the import fails before it is read.
    try (FileInputStream is = new FileInputStream(archive)) {
      return importConfigurationArchive(is, isPreview);
    } catch (FileNotFoundException e) {
      throw new DeployerException("File [" + archive + "] doesn't exist", e);
    } catch (IOException e) {
      throw new DeployerException("Cannot close [" + archive + "]", e);
    }
  }

  /**
	* Imports the given archive into Configuration Framework.
	* This is under ReadOnly.
	*
	* @param archive Configuration archive stream.
	* @param isPreview if its true archive will be only previewed.
	*                  if its false archive will be imported.
	* @return deploy info object created after the import.
	* @throws DeployerException			 
    */
  public DeployInfo importConfigurationArchive(InputStream archive, boolean isPreview) throws DeployerException {
    Object unit = null;
    DeployInfo res = null;
    try {
      unit = ReadOnlyHandler.getInstance()
          .openWorkUnit("Configuration Framework: Deployer.importConfigurationArchive()");
      res = importConfigurationArchiveInternal(archive, isPreview);
      // A preview never commits and never sends the cluster event.
      if (!isPreview) {
        handler.commit();
        EventProxy proxy = ConfigService.getConfigService().getConfigurationAccess().getEventProxy();
        proxy.sendMultipleUpdate(new DeployInfo[] { res }, EventProxy.TYPE_IMPORT);
      }
    } catch (ReadOnlyException e) {
      throw new DeployerException(e.getMessage(), e);
    } catch (ConfigurationException e) {
      throw new DeployerException("Failed to commit the handler. Details: " + e.getMessage(), e);
    } catch (ClusterException e) {
      throw new DeployerException("Failed to send cluster event. Details: " + e.getMessage(), e);
    } finally {
      if (unit != null) {
        try {
          ReadOnlyHandler.getInstance().closeWorkUnit(unit);
        } catch (ReadOnlyException e) {
          LOC.traceThrowableT(Severity.ERROR, "Cannot close work unit [" + unit + "]", e);
        }
      }
      // All configurations of the handler are closed on every exit, both after a commit and after
      // a failure.
      try {
        handler.closeAllConfigurations();
      } catch (ConfigurationException e) {
        LOC.traceThrowableT(Severity.ERROR, "Cannot close configurations for [" + handler + "]", e);
      }
    }
    return res;
  }

  /**
	* Standard deploy method for the given configuration archive.
	*
	* @param archive Configuration archive file.
	* @return autocreated deploy info object representing current archive.
	* @throws DeployerException			 
    */
  public DeployInfo deployConfigurationArchive(File archive) throws DeployerException {
    if (LOC.beInfo()) {
      LOC.infoT("Deploy Configuration archive [" + archive.getName() + "]");
    }
    DeployInfo info = new DeployInfo();
    // A fresh DeployInfo serves as the previous deployment. Any file already in install that it
    // does not list is treated as delivered by another archive.
    DeployInfo prev = new DeployInfo();
    try {
      extractManifestInfo(archive, info);
      String owner = info.getOwner();
      // Archives whose owner attribute is exactly "forceInstallOwners" take the import path. Files
      // go only where install has none, and the commit, event and deploy info bookkeeping of the
      // deploy path are not done here.
      if ((owner != null) && (owner.equals("forceInstallOwners"))) {
        FileInputStream archiveStream = new FileInputStream(archive);
        return importConfigurationArchiveInternal(archiveStream, false);
      }
      // Meta archives are processed before data files, and the repository is stored once, after
      // both.
      extractConfigArchiveMeta(archive, info, prev);
      extractConfigArchiveData(archive, info, prev);
      storeMetaRepository();
      return info;
    } catch (DeployerException e) {
      throw e;
    } catch (Exception e) {
      throw new DeployerException("Cannot deploy [" + archive + "] config archive. Detailed info: " + e.getMessage(), e);
    }
  }

  /**
	* Removes the archive configurations listed in the given deploy info.
	*
	* @param prev previous deploy info object.
	* @return new deploy info describing deletion log.
	* @throws DeployerException			 
    */
  public DeployInfo deleteConfigurationArchive(DeployInfo prev) throws DeployerException {
    DeployInfo info = new DeployInfo();
    info.setName(prev.getName());
    try {
      deleteConfigurations(prev.getConfigClassesInfo(), prev.getConfigObjectsInfo(), info);
      storeMetaRepository();
      return info;
    } catch (Exception e) {
      throw new DeployerException("Cannot remove [" + prev.getName() + "] config archive. Detailed info: "
          + e.getMessage(), e);
    }
  }

  /**
	* Update procedure. The archive is deployed again and the ConfigClasses and<br>
	* ConfigObjects delivered by the previous version but missing in the new one<br>
	* are deleted.
	*
	* @param archive Configuration archive file.
	* @param prev previous deploy info object.
	* @return new deploy info object.
	* @throws DeployerException			 
    */
  public DeployInfo updateConfigurationArchive(File archive, DeployInfo prev) throws DeployerException {
    if (LOC.beInfo()) {
      LOC.infoT("Update Configuration archive [" + archive.getName() + "]");
    }
    DeployInfo info = new DeployInfo();
    try {
      extractManifestInfo(archive, info);
      String owner = info.getOwner();
      if ((owner != null) && (owner.equals("forceInstallOwners"))) {
        FileInputStream archiveStream = new FileInputStream(archive);
        return importConfigurationArchiveInternal(archiveStream, false);
      }
      extractConfigArchiveMeta(archive, info, prev);
      extractConfigArchiveData(archive, info, prev);
      // Only entries from the previous deployment that are missing from the new one are deleted.
      // For example, previous {a, b} and new {b, c} delete {a}. Files skipped as foreign are
      // absent from both sides and are never deleted here.
      HashSet<String> configClasses = new HashSet<String>();
      configClasses.addAll(prev.getConfigClassesInfo());
      configClasses.removeAll(info.getConfigClassesInfo());

      HashSet<String> configObjects = new HashSet<String>();
      configObjects.addAll(prev.getConfigObjectsInfo());
      configObjects.removeAll(info.getConfigObjectsInfo());

      deleteConfigurations(configClasses, configObjects, info);
      storeMetaRepository();
      return info;
    } catch (DeployerException e) {
      throw e;
    } catch (Exception e) {
      throw new DeployerException("Cannot update [" + archive + "] config archive. Detailed info: " + e.getMessage(), e);
    }
  }

  /**
	* Creates deployment monitor configurables in local data root:<br>
	*  - archives - configurable describing the imported archive.<br>
	*  - upgrades - upgrade info with the reported warnings.<br>
	*  - configuration - name of the last upgraded archive.
	* @param info deploy configuration info object.
	* @param applicationName applicaion name.
    */
  public void createDeploymentConfigurable(DeployInfo info, String applicationName) throws IOException,
      ConfigurationException {
    // Monitor entries for any archive left in the base data root are emptied and queued for
    // clearBase. A missing monitor plugin in base throws NameNotFoundException, which means there
    // is nothing to clear.
    try {
      Configuration cfg = this.baseDataRoot.getSubConfiguration(DEPLOYMENT_MONITOR_PLUGIN);
      if (cfg.existsSubConfiguration("archives")) {
        Configuration deplArchive = cfg.getSubConfiguration("archives");
        String[] subCfgs = deplArchive.getAllSubConfigurationNames();
        for (String subCfg : subCfgs) {
          Configuration sheetCfg = deplArchive.getSubConfiguration(subCfg);
          sheetCfg.getPropertySheetInterface().deleteAllPropertyEntries();
          forDeletion.add(sheetCfg);
        }
      }
      if (cfg.existsSubConfiguration("upgrades")) {
        Configuration upgArchive = cfg.getSubConfiguration("upgrades");
        String[] subCfgs = upgArchive.getAllSubConfigurationNames();
        for (String subCfg : subCfgs) {
          Configuration sheetCfg = upgArchive.getSubConfiguration(subCfg);
          sheetCfg.getPropertySheetInterface().deleteAllPropertyEntries();
          forDeletion.add(sheetCfg);
        }
      }
    } catch (NameNotFoundException e) {
    }

    byte[] manifestData = info.getConfigArchiveManifest();
    long time = System.currentTimeMillis();
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(time);

    // Without a config archive manifest no monitor entries are written at all.
    if (manifestData != null) {
      Manifest manifest = new Manifest(new ByteArrayInputStream(manifestData));
      Attributes attributes = manifest.getMainAttributes();
      Properties props = new Properties();
      props.setProperty("#_configclass", "ConfigArchive");
      props.setProperty("name", info.getName());
      props.setProperty("application", applicationName);
      String value = "";
      if (info.getMetaArchiveManifest().size() > 0) {
        StringBuilder builder = new StringBuilder();
        // Meta archive names are joined with commas, the last comma removed. For example,
        // "a.configmeta,b.configmeta". With no meta archives the value is empty.
        for (String archive : info.getMetaArchiveManifest().keySet()) {
          builder.append(archive);
          builder.append(',');
        }
        builder.deleteCharAt(builder.length() - 1);
        value = builder.toString();
      }
      props.setProperty("configMetaArchives", value);
      value = attributes.getValue("CA-Version");
      props.setProperty("version", (value != null) ? value : "");
      value = attributes.getValue("CA-Creation-Date");
      props.setProperty("creationDate", (value != null) ? value : "");
      value = attributes.getValue("CA-Creation-Time");
      props.setProperty("creationTime", (value != null) ? value : "");
      // Calendar months are zero-based, hence the +1. Each part is padded to two digits, so the
      // result has the form yyyyMMdd.
      value = getNumber(calendar.get(Calendar.YEAR)) + getNumber(calendar.get(Calendar.MONTH) + 1)
          + getNumber(calendar.get(Calendar.DATE));
      props.setProperty("installationDate", value);
      value = getNumber(calendar.get(Calendar.HOUR_OF_DAY)) + getNumber(calendar.get(Calendar.MINUTE));
      props.setProperty("installationTime", value);
      Configuration deplArchive = this.localDataRoot.createSubConfigurationHierachy(DEPLOYMENT_MONITOR_PLUGIN
          + "/archives");
      // Replace mode, so the sheet for this archive name holds exactly these properties
      // afterwards.
      updatePropertySheet(deplArchive, info.getName() + CO_PROPS_PS_EXT, props, false);

      props = new Properties();
      props.setProperty("#_configclass", "Upgrade");
      props.setProperty("name", info.getName());
      props.setProperty("success", "1");
      props.setProperty("runningHost", ConfigService.getConfigService().getInstanceHost());
      value = "";
      if (info.getWarnings().size() > 0) {
        StringBuilder builder = new StringBuilder();
        for (String warning : info.getWarnings()) {
          builder.append(warning);
          builder.append('\n');
        }
        // Warnings are joined with newlines. If the result reaches 25000 characters,
        // updatePropertySheet moves it to a file.
        builder.deleteCharAt(builder.length() - 1);
        value = builder.toString();
      }
      props.setProperty("reportedErrors", value);
      props.setProperty("startTimestamp", DateFormat.getInstance().format(new Date(time)));
      props.setProperty("timestamp", Long.toString(time));
      props.setProperty("installedArchive", info.getName());
      Configuration upgArchive = this.localDataRoot.createSubConfigurationHierachy(DEPLOYMENT_MONITOR_PLUGIN
          + "/upgrades");
      updatePropertySheet(upgArchive, info.getName() + CO_PROPS_PS_EXT, props, false);
      props = new Properties();
      props.setProperty("lastUpgrade", info.getName());
      Configuration deplMonitorRoot = this.localDataRoot.createSubConfigurationHierachy(DEPLOYMENT_MONITOR_PLUGIN);
      // "configuration.co" holds only the name of the last upgraded archive and is overwritten
      // each time.
      updatePropertySheet(deplMonitorRoot, "configuration.co", props, false);
    }

  }

  /**
	* Delete deployment monitor configurables and plugin. 
	* @param archiveName archive name.
	* @throws ConfigurationException.
    */
  public void deleteDeploymentConfigurable(String archiveName) throws ConfigurationException {
    // A missing monitor configuration in the local root is ignored.
    try {
      Configuration cfg = this.localDataRoot.getSubConfiguration(DEPLOYMENT_MONITOR_PLUGIN + "/upgrades");
      if (cfg.existsSubConfiguration(archiveName + CO_PROPS_PS_EXT)) {
        cfg.deleteConfiguration(archiveName + CO_PROPS_PS_EXT);
      }
      cfg = this.localDataRoot.getSubConfiguration(DEPLOYMENT_MONITOR_PLUGIN + "/archives");
      if (cfg.existsSubConfiguration(archiveName + CO_PROPS_PS_EXT)) {
        cfg.deleteConfiguration(archiveName + CO_PROPS_PS_EXT);
      }
    } catch (NameNotFoundException e) {
    }
  }

  /**
	* Store given deploy info, so it can be viewed at every time.
	* @param info deploy info object.
	* @throws ConfigurationException, IOException.
    */
  public void storeDeployInfo(DeployInfo info) throws ConfigurationException, IOException {
    // The deploy info is stored with Java serialization as "<name>.dinfo" and overwrites any
    // earlier file. Changes to DeployInfo must stay readable by getDeployInfos.
    String diFileName = info.getName() + DEPLOY_INFO_EXT;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ObjectOutputStream oas = new ObjectOutputStream(baos);
    oas.writeObject(info);
    oas.close();
    this.applicationRoot.updateFileAsStream(diFileName, new ByteArrayInputStream(baos.toByteArray()), true);
    if (LOC.bePath()) {
      LOC.pathT("Store Deploy Info [" + diFileName + "] in [" + this.applicationRoot.getPath() + "] configuration");
    }
  }

  /**
	* Removes the stored deploy info.
	* @param info deploy info.
	* @throws ConfigurationException
    */
  public void deleteDeployInfo(DeployInfo info) throws ConfigurationException {
    String diFileName = info.getName() + DEPLOY_INFO_EXT;
    if (this.applicationRoot.existsFile(diFileName)) {
      this.applicationRoot.deleteFile(diFileName);
    } else if (LOC.bePath()) {
      LOC.pathT("Cannot find Deploy Info [" + diFileName + "] in [" + this.applicationRoot.getPath()
          + "] configuration for deletion");
    }
  }

  /**
	* Returns all deploy infos matched with configuration archive name.
	* @return hashmap containing all deploy infos.
	* @throws ConfigurationException, IOException, ClassNotFoundException.
    */
  public HashMap<String, DeployInfo> getDeployInfos() throws ConfigurationException, IOException,
      ClassNotFoundException {
    HashMap<String, DeployInfo> result = new HashMap<String, DeployInfo>();
    String[] names = this.applicationRoot.getAllFileEntryNames();
    for (String name : names) {
      if (name.endsWith(DEPLOY_INFO_EXT)) {
        // The map key swaps the ".dinfo" suffix for ".configarchive", so "X.dinfo" gives key
        // "X.configarchive".
        String key = name.substring(0, name.length() - DEPLOY_INFO_EXT.length()) + ".configarchive";
        InputStream is = this.applicationRoot.getFile(name);
        DeployInfo di = null;
        try {
          ObjectInputStream objectStream = new ObjectInputStream(is);
          di = (DeployInfo) objectStream.readObject();
        } finally {
          is.close();
        }
        result.put(key, di);
      }
    }
    return result;
  }

  /**
	* Traces deploy info warnings.
	* @param info deploy info.
	*/
  public void traceWarnings(DeployInfo info) {
    if (LOC.beWarning() && !info.getWarnings().isEmpty()) {
      // The 255 characters per warning is only an initial capacity and does not limit the length.
      StringBuilder builder = new StringBuilder(info.getWarnings().size() * 255);
      builder.append("Configuration Archive [");
      builder.append(info.getName());
      builder.append("] warnings\n");
      for (String warning : info.getWarnings()) {
        builder.append(warning);
        builder.append('\n');
      }
      builder.deleteCharAt(builder.length() - 1);
      LOC.warningT(builder.toString());
    }
  }

  /**
	* Loads meta repository from install meta root.
	* @throws IOException, ClassNotFoundException, ConfigurationException.
	* @return loaded metarepository.
    */
  private Properties getMetaRepository() throws IOException, ClassNotFoundException, ConfigurationException {
    // The repository is loaded once and cached for the lifetime of this Deployer.
    if (this.metaRepository == null) {
      this.metaRepository = PersistenceUtils.loadMetaRepository(this.installMetaRoot, this.parser);
    }
    return this.metaRepository;
  }

  /**
	* Stores meta repository in install meta root
	* @throws IOException, ConfigurationException.      
    */
  private void storeMetaRepository() throws IOException, ConfigurationException {
    // Nothing is written until a repository change has been made. Once set, the flag stays set for
    // this Deployer.
    if ((this.metaRepository != null) && (this.metaRepositoryChanged)) {
      PersistenceUtils.storeMetaRepository(this.installMetaRoot, this.metaRepository);
    }
  }

  /**
	* Internal importer method.
	* @param archive InputStream archive stream.
	* @param isPreview boolean flag for preview.
	* @return deploy info object.
	* @throws DeployerException.
    */
  private DeployInfo importConfigurationArchiveInternal(InputStream archive, boolean isPreview)
      throws DeployerException {
    DeployInfo info = new DeployInfo();
    info.setImport();
    try {
      // The whole archive is held in memory, because meta and data are read in two separate passes
      // over the same bytes.
      byte[] data;
      try {
        data = PersistenceUtils.readInputStreamInByteArray(archive);
      } finally {
        archive.close();
      }
      importMeta(data, info, isPreview);
      importData(data, info, isPreview);
      storeMetaRepository();
    } catch (Exception e) {
      throw new DeployerException("Cannot import config archive. Detailed info: " + e.getMessage(), e);
    }
    traceWarnings(info);
    return info;
  }

  /**
	 * Extracts manifest from archive and sets the name, owner and manifest<br>
	 * of the deploy info.
	 *
	 * @param archive Configuration archive file from where to extract the manifest.
	 * @param info DeployInfo which to setup with the manifest load.
	 * @throws IOException if there is a problem reading the zip file.
		 */
  private void extractManifestInfo(File archive, DeployInfo info) throws IOException {
    ZipFile zip = new ZipFile(archive);
    try {
      ZipEntry entry = zip.getEntry(MANIFEST);
      if (entry != null) {
        InputStream is = zip.getInputStream(entry);
        byte[] manifestData = PersistenceUtils.readInputStreamInByteArray(is);
        is.close();
        info.setConfigArchiveManifest(manifestData);
        Manifest mf = new Manifest(new ByteArrayInputStream(manifestData));
        Attributes attributes = mf.getMainAttributes();
        // Without CA-Name, the file name becomes the archive name and a warning is added. The owner
        // stays null when its attribute is absent.
        String name = attributes.getValue("CA-Name");
        if (name != null) {
          info.setName(name);
        } else {
          info.setName(archive.getName());
          info.addWarning("Missing CA-Name: attribute in manifest for [" + archive.getName() + "]");
        }
        info.setOwner(attributes.getValue(CA_OWNER));
      } else {
        // An archive without a manifest still gets a name, but has no manifest bytes, so
        // createDeploymentConfigurable writes nothing for it.
        info.setName(archive.getName());
        info.addWarning("Missing manifest entry for [" + archive.getName() + "]");
      }
    } finally {
      zip.close();
    }
  }

  /**
	* Extracts all meta archives which are located in install/meta/lib folder and<br>
	* then iterates through the inner zip entries and checks for new ConfigClasses.<br>
	* If anything is found the ConfigClass is loaded and meta repository updated.
	*
	* @param archive Configuration archive file.
	* @param info DeployInfo object describing the deployed archive.
	* @param previous DeployInfo object describing the previously installed archive.
	* @throws IOException
	* @throws ConfigurationException
	* @throws ClassNotFoundException
	*/
  private void extractConfigArchiveMeta(File archive, DeployInfo info, DeployInfo previous) throws IOException,
      ConfigurationException, ClassNotFoundException {
    ZipFile zipFile = new ZipFile(archive);
    try {
      Enumeration<? extends ZipEntry> entries = zipFile.entries();
      while (entries.hasMoreElements()) {
        ZipEntry zipEntry = entries.nextElement();
        String entryName = zipEntry.getName();
        // Only entries ending in ".configmeta" directly or indirectly under install/meta/lib/ are
        // treated as meta archives. Each one is itself a zip read from inside the config archive.
        if ((entryName.endsWith(META_ARCHIVE_EXT)) && (entryName.startsWith(META_ARCHIVE_LOCATION))) {
          String metaArchiveName = entryName.substring(META_ARCHIVE_LOCATION.length());
          if (LOC.bePath()) {
            LOC.pathT("Extract meta archive [" + metaArchiveName + "] form config archive [" + zipFile.getName() + "]");
          }
          ZipInputStream zis = new ZipInputStream(zipFile.getInputStream(zipEntry));
          processMetaArchive(zis, info, previous, metaArchiveName);
        }
      }
    } finally {
      zipFile.close();
    }
  }

  /**
	* Process meta archive handling ConfigClasses, property files and the manifest.<br>
	* Each ConfigClass or property file is uploaded; for each uploaded ConfigClass<br>
	* a warning is logged if its name differs from the file in which it is stored,<br>
	* and the meta repository is updated.
	* @param zis ZipInputStream representing current meta archive.
	* @param info DeployInfo object describing the deployed archive.
	* @param previous DeployInfo object describing the previously installed archive.
	* @param metaName name of the current meta archive.
	* @throws IOException, ConfigurationException, ClassNotFoundException.
	*/
  private void processMetaArchive(ZipInputStream zis, DeployInfo info, DeployInfo previous, String metaName)
      throws IOException, ConfigurationException, ClassNotFoundException {
    ZipEntry zipEntry;
    while ((zipEntry = zis.getNextEntry()) != null) {
      String entryName = zipEntry.getName();
      // Only .cc.xml and .properties entries are uploaded. A nested manifest is kept per meta
      // archive name, and every other entry is skipped.
      if (!entryName.endsWith(CONFIG_CLASS_EXT) && !entryName.endsWith(PROPERTIES_EXT)) {
        if (entryName.equals(MANIFEST)) {
          byte[] manifest = PersistenceUtils.readInputStreamInByteArray(zis);
          info.setMetaArchiveManifest(metaName, manifest);
        }
      } else {
        byte[] bytes = PersistenceUtils.readInputStreamInByteArray(zis);
        String path = null;
        String fileName;
        // The path is split at the last '/', and only the file name is escaped. For example,
        // "a/b/X.cc.xml" gives path "a/b" and file "X.cc.xml" before escaping. A name with no '/'
        // keeps path null and is stored at the root.
        int index = entryName.lastIndexOf('/');
        if (index != -1) {
          fileName = PersistenceUtils.escape(entryName.substring(index + 1));
          path = entryName.substring(0, index);
        } else {
          fileName = PersistenceUtils.escape(entryName);
        }
        // The repository is loaded, if not yet cached, before this entry's file is written to the
        // install meta root.
        getMetaRepository();
        boolean isUploaded = uploadFile(fileName, path, bytes, info, previous);
        if ((fileName.endsWith(CONFIG_CLASS_EXT)) && (isUploaded)) {
          // The key is the file name without ".cc.xml", so "Foo.cc.xml" gives "Foo".
          String keyName = fileName.substring(0, fileName.length() - CONFIG_CLASS_EXT.length());
          try {
            Properties props = this.parser.parse(new ByteArrayInputStream(bytes), "configclass.dtd", "ConfigClass");
            // The marker holds the class name taken from the file name. It is stored even when the
            // name inside the file differs; that case only adds a warning.
            props.setProperty(CONFIG_CLASS_MARKER, keyName);
            String ccName = ((Properties) props.get("##_classinfo_##")).getProperty("name");
            if (!keyName.equals(ccName)) {
              info.addWarning("ConfigClass file name [" + keyName + "] not equals with attribute [" + ccName
                  + "] name");
            }
            PersistenceUtils.updateMetaRepository(getMetaRepository(), path, keyName, props);
            this.metaRepositoryChanged = true;
          } catch (SAXException e) {
            String message = "Cannot parse [" + keyName + "] ConfigClass. Details: " + e.getMessage();
            info.addWarning(message);
            LOC.traceThrowableT(Severity.ERROR, message, e);
            continue;
          }
        }
      }
      zis.closeEntry();
    }
    zis.close();
  }

  /**
	* Uploads a meta file to the install meta root.<br>
	* First the file is deleted form the base meta root.<br>
	* If the file already exists in install and it belongs to the previous installation<br>
	* it is updated when its content differs, otherwise it is skipped.<br>
	* If it exists but belongs to another archive a warning is added and it is skipped.<br>
	* If the file did not exist it is simply added.
	*  
	* @param fileName string representing file name.
	* @param path string representing file path in the configuration archive.
	* @param content byte array representing file content.
	* @param info DeployInfo object describing uploading info.
	* @param previous DeployInfo object describing previous uploading info.
	* @return true if the file was added or updated.
	* @throws ConfigurationException, IOException.
	*/
  private boolean uploadFile(String fileName, String path, byte[] content, DeployInfo info, DeployInfo previous)
      throws ConfigurationException, IOException {
    boolean result = false;
    String uri = (path == null) ? fileName : path + "/" + fileName;
    Configuration base = this.baseMetaRoot;

    // Any copy in the base meta root is removed first, so the install copy is the only one. The
    // emptied container is queued for clearBase. A missing path in base means there is nothing to
    // delete.
    try {
      if (path != null) {
        base = base.getSubConfiguration(path);
      }
      if (base.existsFile(fileName)) {
        base.deleteFile(fileName);
        this.forDeletion.add(base);
        if (LOC.bePath()) {
          LOC.pathT("Delete file [" + uri + "] form base root");
        }
      }
    } catch (NameNotFoundException e) {
    }

    Configuration cfg = this.installMetaRoot;
    if (path != null) {
      cfg = cfg.createSubConfigurationHierachy(path);
    }
    if (cfg.existsFile(fileName)) {
      // The previous deploy info decides ownership. A file already in install that is not listed
      // there is skipped with a warning, and false is returned, so the caller neither parses it
      // nor touches the meta repository.
      if (!previous.getConfigClassesInfo().contains(uri)) {
        info.addWarning("File [" + uri
            + "] is already delivered by another configuration archive, therefore it will be skipped");
      } else {
        InputStream is = null;
        try {
          is = cfg.getFile(fileName);
          byte[] oldContent = PersistenceUtils.readInputStreamInByteArray(is);
          if (!Arrays.equals(content, oldContent)) {
            cfg.updateFileAsStream(fileName, new ByteArrayInputStream(content));
            result = true;
            info.addConfigClassURI(uri);
            info.addConfigClassEvent(uri);
            if (LOC.bePath()) {
              LOC.pathT("Update file [" + uri + "]");
            }
          } else {
            // Identical content is still recorded as owned by this archive, so a later update will
            // not delete it. No change event is added.
            info.addConfigClassURI(uri);
            if (LOC.bePath()) {
              LOC.pathT("Skip file [" + uri + "] due to same content");
            }
          }
        } catch (InvalidPersistentDataStreamException e) {
          String message = "File [" + uri
              + "] already exist and it has invalid data stream, terefore it will be replaced. Details: "
              + e.getMessage();
          info.addWarning(message);
          LOC.traceThrowableT(Severity.WARNING, message, e);
          cfg.updateFileAsStream(fileName, new ByteArrayInputStream(content));
          result = true;
          info.addConfigClassURI(uri);
          info.addConfigClassEvent(uri);
        } finally {
          if (is != null) {
            is.close();
          }
        }
      }
    } else {
      cfg.addFileAsStream(fileName, new ByteArrayInputStream(content));
      result = true;
      info.addConfigClassURI(uri);
      info.addConfigClassEvent(uri);
      if (LOC.bePath()) {
        LOC.pathT("Add file [" + uri + "]");
      }
    }
    return result;
  }

  /**
	* Pass through the configuration archive and uploads all data files<br>
	* located in install/data folder.
	* @param archive Configuration archive file.
	* @param info DeployInfo object describing the deployed archive.
	* @param previous DeployInfo object describing the previously installed archive.
	* @throws IOException
	* @throws ConfigurationException
	*/
  private void extractConfigArchiveData(File archive, DeployInfo info, DeployInfo previous) throws IOException,
      ConfigurationException {
    ZipFile zipFile = new ZipFile(archive);
    try {
      Enumeration<? extends ZipEntry> entries = zipFile.entries();
      while (entries.hasMoreElements()) {
        ZipEntry zipEntry = entries.nextElement();
        String entryName = zipEntry.getName();
        // Only ".co.xml" entries under install/data/ are uploaded. The prefix is stripped, so the
        // remainder is the path inside the data root.
        if ((entryName.endsWith(CONFIG_OBJECT_EXT)) && (entryName.startsWith(DATA_ARCHIVE_LOCATION))) {
          entryName = entryName.substring(DATA_ARCHIVE_LOCATION.length());
          InputStream is = zipFile.getInputStream(zipEntry);
          byte[] bytes = PersistenceUtils.readInputStreamInByteArray(is);
          String path = null;
          String fileName;
          int index = entryName.lastIndexOf('/');
          if (index != -1) {
            fileName = PersistenceUtils.escape(entryName.substring(index + 1));
            path = entryName.substring(0, index);
          } else {
            fileName = PersistenceUtils.escape(entryName);
          }
          uploadProperties(fileName, path, bytes, info, previous);
        }
      }
    } finally {
      zipFile.close();
    }
  }

  /**
	* Uploads a data file to the install data root and updates its property sheet.<br>
	* A file already delivered by another archive is merged in the local data root.
	*/
  private void uploadProperties(String file, String path, byte[] content, DeployInfo info, DeployInfo previous)
      throws ConfigurationException, IOException {
    // For file "Foo.co.xml" under path "a", the key is "Foo", the sheet name is "Foo.co" and the
    // sheet path is "a/Foo.co".
    String keyName = file.substring(0, file.length() - CONFIG_OBJECT_EXT.length());
    String psName = keyName + CO_PROPS_PS_EXT;
    String uri = (path == null) ? file : path + "/" + file;
    String propertySheetPath = (path == null) ? psName : path + "/" + psName;
    String ownerKey = "#_owner";
    Properties baseProperties = null;
    // The current base sheet's properties are read before its entries are cleared. When the
    // install sheet is rewritten below, they are copied into the local sheet. The emptied base
    // configuration is queued for clearBase.
    try {
      Configuration base = this.baseDataRoot.getSubConfiguration(propertySheetPath);
      PropertySheet pSheet = base.getPropertySheetInterface();
      baseProperties = pSheet.getProperties();
      pSheet.deleteAllPropertyEntries();
      this.forDeletion.add(base);
      if (LOC.bePath()) {
        LOC.pathT("Delete configurable [" + uri + "] form base root");
      }
    } catch (NameNotFoundException e) {
    }

    boolean isSame = false;
    boolean isMerge = false;
    Configuration cfg = this.installDataRoot.createSubConfigurationHierachy(path);
    if (cfg.existsFile(file)) {
      // The file exists in install but was not delivered by this archive's previous deployment, so
      // it belongs to another archive. Its install file is left alone and the new values are
      // merged into the local root. The URI is not recorded as a config object, so a later update
      // or delete of this archive will not remove it.
      if (!previous.getConfigObjectsInfo().contains(uri)) {
        isMerge = true;
        info.addWarning("File [" + uri + "] is already delivered by another configuration archive" + " therefore it will be merged in local");
        info.addConfigurableEvent(uri);
      } else {
        InputStream is = null;
        try {
          is = cfg.getFile(file);
          byte[] oldContent = PersistenceUtils.readInputStreamInByteArray(is);
          if (!Arrays.equals(content, oldContent)) {
            cfg.updateFileAsStream(file, new ByteArrayInputStream(content));
            info.addConfigObjectURI(uri);
            info.addConfigurableEvent(uri);
            if (LOC.bePath()) {
              LOC.pathT("Update file [" + uri + "]");
            }
          } else {
            isSame = true;
            info.addConfigObjectURI(uri);
            if (LOC.bePath()) {
              LOC.pathT("Skip file [" + uri + "] due to same content");
            }
          }
        } catch (InvalidPersistentDataStreamException e) {
          String message = "File [" + uri
              + "] already exist and it has invalid data stream, terefore it will be replaced. Details: "
              + e.getMessage();
          info.addWarning(message);
          LOC.traceThrowableT(Severity.WARNING, message, e);
          cfg.updateFileAsStream(file, new ByteArrayInputStream(content));
          info.addConfigObjectURI(uri);
          info.addConfigurableEvent(uri);
        } finally {
          if (is != null) {
            is.close();
          }
        }
      }
    } else {
      cfg.addFileAsStream(file, new ByteArrayInputStream(content));
      info.addConfigObjectURI(uri);
      info.addConfigurableEvent(uri);
      if (LOC.bePath()) {
        LOC.pathT("Add file [" + uri + "]");
      }
    }

    // Unchanged content leaves every property sheet as it is. New, changed, merged or unreadable
    // old files are parsed and written.
    if (!isSame) {
      ByteArrayInputStream bais = new ByteArrayInputStream(content);
      try {
        Properties props = this.parser.parse(bais, "configurable.dtd", "Configurable");

        // Resetting Owner
        String owner = props.getProperty(ownerKey);
        // The "#_owner" property is always overwritten with this archive's name, whatever the
        // delivered file says.
        if (!info.getName().equals(owner)) {
          props.setProperty(ownerKey, info.getName());
          if (LOC.bePath()) {
            LOC.pathT("Reset owner form [" + owner + "] to [" + info.getName() + "]");
          }
        }
        if (isMerge) {
          Configuration localCfg = this.localDataRoot.createSubConfigurationHierachy(path);
          updatePropertySheet(localCfg, psName, props, true);
        } else {
          updatePropertySheet(cfg, psName, props, false);
          if (baseProperties != null) {
            /*
             * The values removed from the base property sheet are put
             * back in the local one.
             */
            Configuration localCfg = this.localDataRoot.createSubConfigurationHierachy(path);
            // Values that came from the old base sheet are merged in with update=true. This skips
            // "#_" keys and "##_null_##" values and keeps them as local values over the new
            // install defaults.
            updatePropertySheet(localCfg, psName, baseProperties, true);
          }
        }
      } catch (SAXException e) {
        String message = "Cannot parse [" + keyName + "] Configurable. Details: " + e.getMessage();
        info.addWarning(message);
        LOC.traceThrowableT(Severity.ERROR, message, e);
      }
    }
  }

  /**
	* Clears files from base configuration.
	* @throws ConfigurationException
	*/
  public void clearBase() throws ConfigurationException {
    // Only queued configurations under the base meta or base data root are pruned. Ones that are
    // no longer valid are passed over, and the queue is emptied afterwards.
    for (Configuration cfg : this.forDeletion) {
      if (cfg.isValid()) {
        String path = cfg.getPath();
        if (path.startsWith(this.baseMetaRoot.getPath())) {
          PersistenceUtils.removeEmptyConfigurations(cfg, this.baseMetaRoot);
        } else if (path.startsWith(this.baseDataRoot.getPath())) {
          PersistenceUtils.removeEmptyConfigurations(cfg, this.baseDataRoot);
        }
      }
    }
    this.forDeletion.clear();
  }

  /**
	* Updates property sheet under given configuration.<br>
	* First the property sheet is created if such doesn't exist.<br>
	* Without update flag, the existing own properties which are not in<br>
	* the given properties are removed and the defaults of the existing ones are reset.<br>
	* With update flag, internal properties and null values are skipped and<br>
	* only changed defaults are written.<br>
	* Missing properties are created.
	* @param cfg Configuration configuration which contains the propety sheet to be updated.
	* @param psName String representation of the name of the property sheet.
	* @param props Properties new properties which must be stored.
	* @param update boolean for performing update.
	* @throws ConfigurationException.
	*/
  private void updatePropertySheet(Configuration cfg, String psName, Properties props, boolean update)
      throws ConfigurationException {
    PropertySheet pSheet;
    if (cfg.existsSubConfiguration(psName)) {
      pSheet = cfg.getSubConfiguration(psName).getPropertySheetInterface();
    } else {
      Configuration pCfg = cfg.createSubConfiguration(psName, 1);
      pSheet = pCfg.getPropertySheetInterface();
    }

    // Replace mode. Own entries missing from props are deleted, so the sheet ends up matching
    // props. Internal "#_" entries and inherited entries are never deleted here.
    if (!update) {
      PropertyEntry[] pEntries = pSheet.getAllPropertyEntries();
      for (PropertyEntry pEntry : pEntries) {
        if ((!pEntry.getName().startsWith("#_")) && (!pEntry.isInherited())) {
          if (!props.containsKey(pEntry.getName())) {
            pSheet.deletePropertyEntry(pEntry.getName());
            if (LOC.beDebug()) {
              LOC.debugT("Delete property [" + pEntry.getName() + "] from propery sheet [" + cfg.getPath() + "/"
                  + psName + "]");
            }
          }
        }
      }
    }

    Set<Object> keys = props.keySet();
    for (Object key : keys) {
      String name = (String) key;
      String value = props.getProperty(name);
      // Merge mode never writes internal "#_" keys or "##_null_##" placeholders. Existing local
      // values for those keys stay as they were.
      if (update) {
        if (name.startsWith("#_")) {
          continue;
        }
        if (value.equals("##_null_##")) {
          continue;
        }
      }
      
      // Long values are moved out only for the reportedErrors property of sheets under
      // CFroot/local/data/system/deployment/upgrades. The text goes into a file next to the sheet,
      // and the property keeps only that file's name. Long values of any other property or path
      // are written as they are.
      if (value.length() >= 25000) {
        if ((name.equals("reportedErrors"))
            && (cfg.getPath().equals(Deployer.CFG_ROOT + "/" + Deployer.CFG_LOCAL_ROOT + "/" + Deployer.CFG_DATA_ROOT
                + "/" + DEPLOYMENT_MONITOR_PLUGIN + "/upgrades"))) {
          // The file name is the sheet name without the ".co" suffix. For example, sheet
          // "myArchive.co" gives file "myArchive", which is also the value stored in the property.
          String fileName = psName.substring(0, psName.length() - CO_PROPS_PS_EXT.length());
          cfg.updateFileAsStream(fileName, new ByteArrayInputStream(value.getBytes()), true);
          value = fileName;
        }
      }
      
      if (pSheet.existsPropertyEntry(name)) {
        PropertyEntry entry = pSheet.getPropertyEntry(name);
        if (!update) {
          // In replace mode the entry is first reset to its default, then given the new default.
          // Any value set directly on the entry therefore no longer overrides the delivered one.
          entry.restoreDefault();
          entry.setDefault(value);
        } else {
          // In merge mode the default is written only when it differs from the stored default, so
          // unchanged entries are not touched.
          if (!value.equals(entry.getDefaultDBValue())) {
            entry.setDefault(value);
          }
        }
      } else {
        pSheet.createPropertyEntry(name, value, null);
      }
    }
  }

  /**
	* Delete configurations from install configuration and create information<br>
	* about the deleted files in the current deploy info.
	* @param configClasses HashSet containing the configClasses for deletion.
	* @param configObjects HashSet containing the configObjects for deletion.
	* @param info DeployInfo deploy info object.
	* @throws ConfigurationException, IOException, ClassNotFoundException
	*/
  private void deleteConfigurations(HashSet<String> configClasses, HashSet<String> configObjects, DeployInfo info)
      throws ConfigurationException, IOException, ClassNotFoundException {
    String name;
    String path;
    if (!configClasses.isEmpty()) {
      for (String uri : configClasses) {
        int index = uri.lastIndexOf('/');
        if (index != -1) {
          name = uri.substring(index + 1);
          path = uri.substring(0, index);
        } else {
          name = uri;
          path = null;
        }
        try {
          Configuration cfg = this.installMetaRoot;
          if (path != null) {
            cfg = cfg.getSubConfiguration(path);
          }
          if (cfg.existsFile(name)) {
            cfg.deleteFile(name);
            info.deleteConfigClassEvent(uri);
            if (LOC.bePath()) {
              LOC.pathT("Delete file [" + uri + "]");
            }
          } else {
            info.addWarning("Cannot find [" + uri + "] for deletion");
          }
          // Empty parent configurations are pruned after each deletion. The repository entry is
          // removed even when the file itself was not found.
          PersistenceUtils.removeEmptyConfigurations(cfg, this.installMetaRoot);
          PersistenceUtils.deleteFromMetaRepository(getMetaRepository(), path, name);
          this.metaRepositoryChanged = true;
        } catch (NameNotFoundException e) {
          info.addWarning("Cannot find [" + uri + "] for deletion");
        }
      }
    }
    if (!configObjects.isEmpty()) {
      for (String uri : configObjects) {
        int index = uri.lastIndexOf('/');
        if (index != -1) {
          name = uri.substring(index + 1);
          path = uri.substring(0, index);
        } else {
          name = uri;
          path = null;
        }

        try {
          Configuration cfg = this.installDataRoot;
          if (path != null) {
            cfg = cfg.getSubConfiguration(path);
          }
          if (cfg.existsFile(name)) {
            cfg.deleteFile(name);
            info.deleteConfigurableEvent(uri);
            if (LOC.bePath()) {
              LOC.pathT("Delete file [" + uri + "]");
            }
          } else {
            info.addWarning("Cannot find [" + uri + "] for deletion");
          }
          // The property sheet name comes from the file name, so "Foo.co.xml" gives sheet
          // "Foo.co".
          String keyName = name.substring(0, name.length() - CONFIG_OBJECT_EXT.length()) + CO_PROPS_PS_EXT;
          if (cfg.existsSubConfiguration(keyName)) {
            cfg.deleteConfiguration(keyName);
            if (LOC.bePath()) {
              LOC.pathT("Delete property sheet [" + uri + "]");
            }
          } else {
            info.addWarning("Cannot find property sheet [" + uri + "] for deletion");
          }
          PersistenceUtils.removeEmptyConfigurations(cfg, this.installDataRoot);
        } catch (NameNotFoundException e) {
          info.addWarning("Cannot find [" + uri + "] for deletion");
        }
      }
    }
  }

  /**
	* Extract meta archives form the given configuration archive and<br>
	* imports the ConfigClasses and property files found in them.
	* @param archiveData array of bytes with archive content.
	* @param info DeployInfo object describing the deployed archive.
	* @param isPreview boolean flag for preview only.
	* @throws IOException, ConfigurationException, ClassNotFoundException
	*/
  private void importMeta(byte[] archiveData, DeployInfo info, boolean isPreview) throws IOException,
      ConfigurationException, ClassNotFoundException {
    ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(archiveData));
    ZipEntry zipEntry;
    while ((zipEntry = zis.getNextEntry()) != null) {
      String entryName = zipEntry.getName();
      if ((entryName.endsWith(META_ARCHIVE_EXT)) && (entryName.startsWith(META_ARCHIVE_LOCATION))) {
        String metaArchiveName = entryName.substring(META_ARCHIVE_LOCATION.length());
        if (LOC.bePath()) {
          LOC.pathT("Extract meta archive [" + metaArchiveName + "]");
        }
        // The inner stream reads the nested meta archive straight from the outer stream's current
        // entry. processMetaImport never closes it, because closing a ZipInputStream also closes
        // the stream it wraps, and that would end the outer loop. The closeEntry below then moves
        // the outer stream to its next entry.
        ZipInputStream metaArchive = new ZipInputStream(zis);
        processMetaImport(metaArchive, info, metaArchiveName, isPreview);
      }
      zis.closeEntry();
    }
    zis.close();
  }

  /**
	* Process meta archive handling ConfigClasses and property files.<br>
	* Only files which do not exist in install meta root are added to the base meta root.<br>
	* For each such ConfigClass a warning is logged if its name differs from the file<br>
	* in which it is stored, and the meta repository is updated.
	* @param zis ZipInputStream representing current meta archive.
	* @param info DeployInfo object describing the deployed archive
	* @param metaName name of the current meta archive.
	* @param isPreview boolean flag for preview only.
	* @throws IOException, ConfigurationException, ClassNotFoundException.
	*/
  private void processMetaImport(ZipInputStream zis, DeployInfo info, String metaName, boolean isPreview)
      throws IOException, ConfigurationException, ClassNotFoundException {
    ZipEntry zipEntry;
    while ((zipEntry = zis.getNextEntry()) != null) {
      String entryName = zipEntry.getName();
      if ((entryName.endsWith(CONFIG_CLASS_EXT)) || (entryName.endsWith(PROPERTIES_EXT))) {
        Configuration cfg = null;
        boolean create = false;
        String path = null;
        String fileName;
        String uri;
        byte[] bytes = PersistenceUtils.readInputStreamInByteArray(zis);
        int index = entryName.lastIndexOf('/');
        if (index != -1) {
          fileName = PersistenceUtils.escape(entryName.substring(index + 1));
          path = entryName.substring(0, index);
        } else {
          fileName = PersistenceUtils.escape(entryName);
        }
        uri = (path == null) ? fileName : path + "/" + fileName;
        try {
          // Import writes only files that install does not already have. Both a missing directory
          // and a missing file count as new.
          cfg = this.installMetaRoot.getSubConfiguration(path);
          create = !cfg.existsFile(fileName);
        } catch (NameNotFoundException e) {
          create = true;
        }
        if (create) {
          info.addNewConfigurable(uri);
          if (!isPreview) {
            // The repository is loaded, if not yet cached, before the new file is written to the
            // base meta root.
            getMetaRepository();
            // New meta files from an import go to the base meta root, not to install, and are not
            // recorded as owned config classes.
            cfg = this.baseMetaRoot.createSubConfigurationHierachy(path);
            cfg.addFileAsStream(fileName, new ByteArrayInputStream(bytes));
            info.addConfigClassEvent(uri);
            if (LOC.bePath()) {
              LOC.pathT("Add file [" + uri + "]");
            }
          }
        }
        // A class file is parsed into the repository only when it was newly added and this is not
        // a preview. Preview only reports what would be new.
        if ((!isPreview) && (fileName.endsWith(CONFIG_CLASS_EXT)) && (create)) {
          String keyName = fileName.substring(0, fileName.length() - CONFIG_CLASS_EXT.length());
          try {
            Properties props = this.parser.parse(new ByteArrayInputStream(bytes), "configclass.dtd", "ConfigClass");
            props.setProperty(CONFIG_CLASS_MARKER, keyName);
            String ccName = ((Properties) props.get("##_classinfo_##")).getProperty("name");
            if (!keyName.equals(ccName)) {
              info.addWarning("ConfigClass file name [" + keyName + "] not equals with attribute [" + ccName
                  + "] name");
            }
            PersistenceUtils.updateMetaRepository(getMetaRepository(), path, keyName, props);
            this.metaRepositoryChanged = true;
          } catch (SAXException e) {
            String message = "Cannot parse [" + keyName + "] ConfigClass. Details: " + e.getMessage();
            info.addWarning(message);
            LOC.traceThrowableT(Severity.ERROR, message, e);
            continue;
          }
        }
      }
      zis.closeEntry();
    }
  }

  /**
	* Extracts only data files from the archive.
	* @param archiveData array of bytes with archive content.
	* @param info DeployInfo object describing the deployed archive
	* @param isPreview boolean flag for preview only.
	* @throws IOException, ConfigurationException.
	*/
  private void importData(byte[] archiveData, DeployInfo info, boolean isPreview) throws IOException,
      ConfigurationException {
    ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(archiveData));

    ZipEntry zipEntry;
    while ((zipEntry = zis.getNextEntry()) != null) {
      String entryName = zipEntry.getName();
      if ((entryName.endsWith(CONFIG_OBJECT_EXT)) && (entryName.startsWith(DATA_ARCHIVE_LOCATION))) {
        entryName = entryName.substring(DATA_ARCHIVE_LOCATION.length());
        byte[] bytes = PersistenceUtils.readInputStreamInByteArray(zis);
        String path = null;
        String fileName;
        String keyName;
        int index = entryName.lastIndexOf('/');
        if (index != -1) {
          fileName = PersistenceUtils.escape(entryName.substring(index + 1));
          path = entryName.substring(0, index);
        } else {
          fileName = PersistenceUtils.escape(entryName);
        }
        // "Foo.co.xml" gives key "Foo" and sheet "Foo.co". The sheet is looked up in the local
        // data root.
        keyName = fileName.substring(0, fileName.length() - CONFIG_OBJECT_EXT.length());
        String psName = keyName + CO_PROPS_PS_EXT;
        String uri = (path == null) ? fileName : path + "/" + fileName;
        String propertySheetPath = (path == null) ? psName : path + "/" + psName;
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        Properties props;
        try {
          props = this.parser.parse(bais, "configurable.dtd", "Configurable");
        } catch (SAXException e) {
          String message = "Cannot parse [" + keyName + "] Configurable. Details: " + e.getMessage();
          info.addWarning(message);
          LOC.traceThrowableT(Severity.ERROR, message, e);
          continue;
        }
        // A missing local sheet means the configurable was never installed locally. It is then
        // created in the base data root. Otherwise, only values that differ from the live
        // configurable are written into the local sheet.
        try {
          Configuration cfg = this.localDataRoot.getSubConfiguration(propertySheetPath);
          IConfigurable current = ConfigManager.getConfigManager().getConfigurable(((path == null) ? "" : path) + "/" + keyName);
          // compare returns false for a null configurable, so a missing live configurable is
          // always reported as updated.
          if (!compare(current, props)) {
            info.addUpdatedConfigurables(uri);
            if (!isPreview) {
              importProperties(cfg, props, current);
              info.addConfigurableEvent(uri);
            }
          }
        } catch (NameNotFoundException e) {
          info.addNewConfigurable(uri);
          if (!isPreview) {
            Configuration cfg = this.baseDataRoot.createSubConfigurationHierachy(path);
            updatePropertySheet(cfg, psName, props, false);
            info.addConfigurableEvent(uri);
          }
        } catch (CannotAccessConfigException e) {
          String message = "Cannot get [" + path + "/" + keyName + "] Configurable. Details: " + e.getMessage();
          info.addWarning(message);
          LOC.traceThrowableT(Severity.ERROR, message, e);
          continue;
        }
      }
      zis.closeEntry();
    }
    zis.close();
  }

  /**
	* Compares given configurable's values with props properties.
	*
	* @param configurable the opened configurable in memory
	* @param properties Configurable properties to be compared with configurable
	* @return boolean for compare failure or success
	*/
  private boolean compare(IConfigurable configurable, Properties properties) {
    // Only keys present in the delivered properties are compared, and "#_" keys are skipped. Extra
    // values on the live configurable are ignored. The result is true only when every compared
    // value matches.
    boolean result = true;
    if (configurable != null) {
      for (Object key : properties.keySet()) {
        String name = (String) key;
        if (name.startsWith("#_")) {
          continue;
        }
        String newValue = properties.getProperty(name);
        String oldValue = configurable.getRawPropertyValue(name);
        IConfigAttribute attrib = configurable.getConfigClass().getAttribute(name);
        // Encrypted attributes are compared in plain form. The delivered value is decrypted only
        // when it is itself encrypted.
        if ((attrib != null) && (attrib.isEncrypted())) {
          if (ConfigUtil.isEncrypted(newValue)) {
            newValue = ConfigUtil.decrypt(attrib, newValue);
          }
        }
        // An absent live value counts as "##_null_##", so a delivered "##_null_##" matches a
        // property that is not set.
        if (oldValue == null) {
          oldValue = "##_null_##";
        }
        if (!newValue.equals(oldValue)) {
          result = false;
          break;
        }
      }
    } else {
      result = false;
    }
    return result;
  }

  /**
	* Updates the property sheet from the given properties, writing only<br>
	* the values which differ from the current configurable.
	* 
	* @param cfg Configuration in which the merge will be performed
	* @param props Properties which will used for update
	* @param current object in memory.
	* @throws ConfigurationException if cannot update/create the property sheet
	*/
  private void importProperties(Configuration cfg, Properties props, IConfigurable current)
      throws ConfigurationException {
    PropertySheet pSheet = cfg.getPropertySheetInterface();
    for (Object key : props.keySet()) {
      String name = (String) key;
      String value = props.getProperty(name);
      boolean needUpdate = true;
      if (current != null) {
        String newValue = value;
        String oldValue = current.getRawPropertyValue(name);
        IConfigAttribute attrib = current.getConfigClass().getAttribute(name);
        if ((attrib != null) && (attrib.isEncrypted())) {
          if (ConfigUtil.isEncrypted(newValue)) {
            newValue = ConfigUtil.decrypt(attrib, newValue);
          }
        }
        if (oldValue == null) {
          oldValue = "##_null_##";
        }
        needUpdate = !newValue.equals(oldValue);
      }
      if (needUpdate) {
        if (pSheet.existsPropertyEntry(name)) {
          PropertyEntry entry = pSheet.getPropertyEntry(name);
          // Merge into the local sheet sets the value, not the default, and only when it differs
          // from what is stored.
          if (!value.equals(entry.getDBValue())) {
            entry.setValue(value);
          }
        } else {
          // Missing entries are created only when a live configurable exists. With a null
          // configurable, only existing entries are updated.
          if (current != null) {
            pSheet.createPropertyEntry(name, value, null);
          }
        }
      }
    }
  }

  /**
	* Formating string representing integer  which is lesser than ten.
	*  
	* @param num integer which needs two digits.
	* @return string filled with zero if the integer had one digit only.
	*/
  private String getNumber(int num) {
    // Pads single-character results only. For example, 7 gives "07" and 12 stays "12".
    String res = Integer.toString(num);
    if (res.length() == 1) {
      res = "0" + res;
    }
    return res;
  }

}
