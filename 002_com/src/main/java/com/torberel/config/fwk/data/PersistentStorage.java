/*
 * Reads and writes stored configuration objects, their class descriptions and localized bundle
 * texts in the configuration manager tree under "CFroot". The constructor loads the meta
 * repository from CFroot/install/meta. Configurable reads and writes go to CFroot/local/data plus
 * a caller path; removal can also reach CFroot/base/data. Each public method that touches storage
 * gets its own ConfigurationHandler and closes all its configurations in a finally block, so no
 * handle outlives a call. Writes run inside a ReadOnlyHandler work unit and commit only when
 * something changed. Bundle lookups share one cache map, locked on the map itself.
 */
package com.torberel.config.fwk.data;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory;
import com.sap.engine.frame.core.configuration.DerivedConfiguration;
import com.sap.engine.frame.core.configuration.NameNotFoundException;
import com.sap.engine.frame.core.configuration.addons.PropertyEntry;
import com.sap.engine.frame.core.configuration.addons.PropertySheet;
import com.sap.nw.kmc.readonly.api.ReadOnlyException;
import com.sap.nw.kmc.readonly.api.ReadOnlyHandler;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.config.fwk.InternalConfigException;
import com.torberel.config.fwk.meta.ConfigAttribute;
import com.torberel.config.fwk.util.ConfigUtil;
import com.torberel.portal.prt.config.deploy.ConfigParser;
import com.torberel.portal.prt.config.deploy.PersistenceUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class PersistentStorage
{
  /**
   * Locale suffixes appended to bundle paths during fallback: DEFAULT_LANGUAGE is "_en", and
   * DEFAULT_BUNDLE_EXTENSION combines both suffixes into "_en_US".
   */
  public static final String DEFAULT_LANGUAGE = "_" + "en";

  public static final String DEFAULT_COUNTRY = "_" + "US";

  public static final String DEFAULT_BUNDLE_EXTENSION = DEFAULT_LANGUAGE + DEFAULT_COUNTRY;

  private static final Location loc = Location.getLocation(PersistentStorage.class.getName());

  /**
   * Filled once by the constructor and handed out as the same object by getMetaRepository.
   */
  private Properties mMetaRepository;

  private ConfigurationHandlerFactory mFactory;

  private ConfigParser parser;

  /**
   * Cache from normalized bundle path to its loaded Properties; a null value records that the
   * bundle was looked up and not found, so containsKey stays true and storage is not queried
   * again.
   */
  private HashMap<String, Properties> bundleProperties;

  /**
   * The service property "dtd.check" (default "true") decides whether the shared parser validates
   * against DTDs; any failure, including while loading the meta repository, is wrapped in
   * InternalConfigException.
   */
  public PersistentStorage(ApplicationServiceContext context) throws InternalConfigException
  {
    mFactory = context.getCoreContext().getConfigurationHandlerFactory();
    bundleProperties = new HashMap<String, Properties>();

    try
    {
      boolean dtdCheck = Boolean.parseBoolean(context.getServiceState().getProperty("dtd.check",
          "true"));

      parser = new ConfigParser(dtdCheck);
      ConfigurationHandler handler = mFactory.getConfigurationHandler();

      try
      {
        Configuration meta = PersistenceUtils.openConfiguration(handler, "CFroot" + "/"
            + "install" + "/" + "meta", 0);
        mMetaRepository = PersistenceUtils.loadMetaRepository(meta, parser);
      } finally
      {
        // Runs even when loading fails, so the handler's configurations are released before the
        // exception is wrapped.
        handler.closeAllConfigurations();
      }
    } catch (Exception e)
    {
      throw new InternalConfigException("Cannot construct PersistentStorage", e);
    }
  }

  public Properties getMetaRepository()
  {
    return mMetaRepository;
  }

  /**
   * Returns every configurable stored directly under the data path, keyed by its sub-configuration
   * name minus ".co" (e.g. "colors.co" becomes "colors"); names without the suffix are skipped.
   * Unlike getConfigurable, a missing path is not caught here and reaches the caller as an
   * exception.
   */
  public Map<String, Properties> getConfigurables(String path) throws ConfigurationException
  {
    final String subLoc = "getConfigurables";
    if (loc.bePath())
      loc.pathT(subLoc, "Read All Configurable for path [" + path + "]");

    // Normalizes to a leading slash, e.g. "system/transport" becomes "/system/transport"; an empty
    // path stays empty and reads the data root itself.
    if (path.length() > 0 && path.charAt(0) != '/')
    {
      path = '/' + path;
    }

    HashMap<String, Properties> result = new HashMap<String, Properties>();
    ConfigurationHandler handler = mFactory.getConfigurationHandler();
    Configuration pluginCfg = null;

    try
    {
      // Only these two paths keep part of a configurable in a separate file named like the
      // configurable, which is merged back into its properties below.
      boolean checkForFileContent = path.equals("/system/transport")
          || path.equals("/system/deployment/upgrades");

      pluginCfg = PersistenceUtils.openConfiguration(handler, "CFroot" + "/"
          + "local" + "/" + "data" + path, 0);
      String[] subcfg = pluginCfg.getAllSubConfigurationNames();

      for (String name : subcfg)
      {
        if (name.endsWith(".co"))
        {
          Configuration cfg = pluginCfg.getSubConfiguration(name);

          // Only sub-configurations whose type value has its lowest bit set are returned; others
          // are skipped silently.
          if ((cfg.getConfigurationType() & 1) == 1)
          {
            String keyName = name.substring(0, name.length()
                - ".co".length());

            // The file content below is added to this same Properties object, which is what goes
            // into the result map.
            Properties props = cfg.getPropertySheetInterface().getProperties();

            if (checkForFileContent && pluginCfg.existsFile(keyName))
            {
              String value = "";
              try
              {
                // The bytes are decoded with the platform default charset.
                value = new String(PersistenceUtils.readInputStreamInByteArray(pluginCfg
                    .getFile(keyName)));
              } catch (IOException e)
              {
                loc.traceThrowableT(Severity.ERROR, "Cannot get file [" + keyName + "]", e);
                throw new ConfigurationException(e);
              }

              // Transport files become the "items" property, upgrade files become
              // "reportedErrors".
              if (path.equals("/system/transport"))
              {
                props.setProperty("items", value);
              } else if (path.equals("/system/deployment/upgrades"))
              {
                props.setProperty("reportedErrors", value);
              }
            }

            result.put(keyName, props);

            if (loc.bePath())
              loc.pathT(subLoc, "add Configurable with name [" + keyName + "]");
          }
        }
      }
    } finally
    {
      handler.closeAllConfigurations();
    }

    return result;
  }

  /**
   * Returns the stored properties of one configurable, or null when either the path or the
   * "<name>.co" sub-configuration is missing; both cases are only logged as warnings. Transport
   * and upgrade paths merge the file named after the configurable into "items" or
   * "reportedErrors", as getConfigurables does.
   */
  public Properties getConfigurable(String path, String name) throws ConfigurationException
  {
    final String subLoc = "getConfigurable";
    if (loc.bePath())
      loc.pathT(subLoc, "Read Configurable [" + path + ", " + name + "]");

    Properties result = null;

    if (path.length() > 0 && path.charAt(0) != '/')
    {
      path = '/' + path;
    }

    String psName = name + ".co";
    ConfigurationHandler handler = mFactory.getConfigurationHandler();
    Configuration pluginCfg = null;

    try
    {
      pluginCfg = PersistenceUtils.openConfiguration(handler, "CFroot" + "/"
          + "local" + "/" + "data" + path, 0);

      if (pluginCfg.existsSubConfiguration(psName))
      {
        Configuration cfg = pluginCfg.getSubConfiguration(psName);
        result = cfg.getPropertySheetInterface().getProperties();

        if (path.equals("/system/transport") && pluginCfg.existsFile(name))
        {
          String value = "";
          try
          {
            value = new String(PersistenceUtils.readInputStreamInByteArray(pluginCfg.getFile(name)));
          } catch (IOException e)
          {
            loc.traceThrowableT(Severity.ERROR, "Cannot get file [" + name + "]", e);
            throw new ConfigurationException(e);
          }

          result.setProperty("items", value);
        } else if (path.equals("/system/deployment/upgrades")
            && pluginCfg.existsFile(name))
        {
          String value = "";
          try
          {
            value = new String(PersistenceUtils.readInputStreamInByteArray(pluginCfg.getFile(name)));
          } catch (IOException e)
          {
            loc.traceThrowableT(Severity.ERROR, "Cannot get file [" + name + "]", e);
            throw new ConfigurationException(e);
          }

          result.setProperty("reportedErrors", value);
        }
      } else
        loc.warningT(subLoc, "Configuration [" + psName + "] doen't exist in ["
            + pluginCfg.getPath() + "] path");
    } catch (NameNotFoundException e)
    {
      loc.warningT(subLoc, "Configuration for [" + path + "] not found. Details: " + e.getMessage());
      // Returning from the catch still runs the finally block, so the handler is closed on this
      // path too.
      return result;
    } finally
    {
      handler.closeAllConfigurations();
    }

    return result;
  }

  /**
   * Deletes the configurable's local sub-configuration and its companion file if they are local,
   * then, if the linked configuration holds an inherited copy, deletes that copy from the same
   * path under CFroot/base/data and prunes empty parents. Returns true only when a delete was
   * committed; a missing path or configurable returns false after a warning.
   */
  public boolean removeConfigurable(String path, String name) throws ConfigurationException,
      ReadOnlyException
  {
    final String subLoc = "removeConfigurable";
    if (loc.bePath())
      loc.pathT(subLoc, "Deleting Configurable [" + path + ", " + name + "]");

    String psName = name + ".co";

    if (path.length() > 0 && path.charAt(0) != '/')
    {
      path = '/' + path;
    }

    ConfigurationHandler handler = mFactory.getConfigurationHandler();
    DerivedConfiguration pluginCfg = null;
    Object unit = null;
    boolean needCommit = false;

    try
    {
      unit = ReadOnlyHandler.getInstance().openWorkUnit(
          "Configuration Framework: removeConfigurable");
      // The opened configuration must be a DerivedConfiguration, since the local/linked checks
      // below need it; another type would fail this cast.
      pluginCfg = (DerivedConfiguration) PersistenceUtils.openConfiguration(handler, "CFroot" + "/"
          + "local" + "/" + "data" + path,
          1);

      if (pluginCfg.existsSubConfiguration(psName))
      {
        if (pluginCfg.isLocalSubConfiguration(psName))
        {
          pluginCfg.deleteConfiguration(psName);
          if (pluginCfg.existsFile(name))
            pluginCfg.deleteFile(name);

          needCommit = true;
        }

        DerivedConfiguration installPluginCfg = (DerivedConfiguration) pluginCfg
            .getLinkedConfiguration();

        if (installPluginCfg != null && installPluginCfg.existsSubConfiguration(psName)
            && !installPluginCfg.isLocalSubConfiguration(psName))
        {
          Configuration baseDataRoot = PersistenceUtils
              .openConfiguration(handler, "CFroot" + "/"
                  + "base" + "/" + "data",
                  1);
          // Dropping the leading slash gives the path relative to the base data root, e.g.
          // "/system/transport" becomes "system/transport".
          Configuration basePluginCfg = baseDataRoot.getSubConfiguration(path.substring(1));

          basePluginCfg.deleteConfiguration(psName);
          PersistenceUtils.removeEmptyConfigurations(basePluginCfg, baseDataRoot);
          needCommit = true;
        }

        // Commits only when a delete happened; otherwise the handler is just closed in finally.
        if (needCommit)
          handler.commit();
      } else
        loc.warningT(subLoc, "Configuration [" + psName + "] doen't exist in ["
            + pluginCfg.getPath() + "] path");
    } catch (NameNotFoundException e)
    {
      loc.warningT(subLoc, "Configuration for [" + path + "] not found. Details: " + e.getMessage());
      return needCommit;
    } finally
    {
      // The work unit is closed even when deletion fails; a failure to close it is logged rather
      // than thrown so it cannot hide the original exception.
      if (unit != null)
      {
        try
        {
          ReadOnlyHandler.getInstance().closeWorkUnit(unit);
        } catch (ReadOnlyException e)
        {
          loc.traceThrowableT(Severity.ERROR, "Cannot close work unit [" + unit + "]", e);
        }
      }
      handler.closeAllConfigurations();
    }

    return needCommit;
  }

  /**
   * Writes a configurable's raw properties into "<name>.co" under the data path, creating the path
   * and the sub-configuration when missing. The name argument must equal configurable.getName(),
   * otherwise nothing is opened and InternalConfigException is thrown. Only changed values mark
   * the store dirty; returns true when the changes were committed, false when they were rolled
   * back.
   */
  public boolean storeConfigurable(String path, String name, Configurable configurable)
      throws ConfigurationException, InternalConfigException, ReadOnlyException
  {
    final String subLoc = "storeConfigurable";
    if (loc.bePath())
      loc.pathT(subLoc, "Storing Configurable [" + path + ", " + name + "]");

    if (path.length() > 0 && path.charAt(0) != '/')
    {
      path = '/' + path;
    }

    if (!name.equals(configurable.getName()))
      throw new InternalConfigException("Cannot store Configurable [" + path + ", " + name
          + "] because id value [" + configurable.getName()
          + "] is not equals to Configurable origin name");

    String psName = name + ".co";
    ConfigurationHandler handler = mFactory.getConfigurationHandler();
    Object unit = null;
    try
    {
      unit = ReadOnlyHandler.getInstance().openWorkUnit(
          "Configuration Framework: storeConfigurable");

      Configuration pluginCfg;
      try
      {
        pluginCfg = PersistenceUtils.openConfiguration(handler, "CFroot" + "/"
            + "local" + "/" + "data" + path,
            1);
      } catch (NameNotFoundException e)
      {
        // The path does not exist yet, so it is created under the data root; substring(1) turns
        // "/a/b" into the relative hierarchy "a/b".
        pluginCfg = PersistenceUtils.openConfiguration(handler, "CFroot" + "/"
            + "local" + "/" + "data",
            1);
        pluginCfg = pluginCfg.createSubConfigurationHierachy(path.substring(1));
      }

      boolean needCommit = false;
      boolean isNew = false;
      Configuration cfg;
      if (pluginCfg.existsSubConfiguration(psName))
      {
        cfg = pluginCfg.getSubConfiguration(psName);
      } else
      {
        cfg = pluginCfg.createSubConfiguration(psName, 1);
        isNew = true;
      }

      PropertySheet propertySheet = cfg.getPropertySheetInterface();
      Map<String, String> props = configurable.getRawProperties(true);

      for (String pName : props.keySet())
      {
        String pVal = props.get(pName);

        if (pVal != null)
        {
          // large transport item lists are kept in a separate file
          if (pVal.length() >= 25000
              && pName.equals("items")
              && path.equals("/system/transport"))
          {
            String fileName = configurable.getIdValue();
            pluginCfg.updateFileAsStream(fileName, new ByteArrayInputStream(pVal.getBytes()), true);
            pVal = fileName;
          }

          ConfigAttribute attribute = (ConfigAttribute) configurable.getConfigClass().getAttribute(
              pName);

          // Encryption applies to the value as it stands after any file substitution above.
          if (attribute != null && attribute.isEncrypted())
          {
            pVal = ConfigUtil.encrypt(pVal);
          }

          if (propertySheet.existsPropertyEntry(pName))
          {
            PropertyEntry entry = propertySheet.getPropertyEntry(pName);

            // An unchanged value leaves needCommit untouched, so rewriting identical data ends in
            // a rollback instead of a commit.
            if (!entry.getValue().equals(pVal))
            {
              entry.setValue(pVal);
              needCommit = true;
            }
          } else
          {
            propertySheet.createPropertyEntry(pName, pVal, null);
            needCommit = true;
          }
        } else
        {
          // A null value overwrites an existing entry with the marker "##_null_##"; when no entry
          // exists, none is created for it.
          if (propertySheet.existsPropertyEntry(pName))
          {
            PropertyEntry entry = propertySheet.getPropertyEntry(pName);

            if (!entry.getValue().equals("##_null_##"))
            {
              entry.setValue("##_null_##");
              needCommit = true;
            }
          }
        }
      }

      // Class name, owner and restricted-access entries are written only when the
      // sub-configuration was just created, and creation alone forces a commit even if no property
      // was written.
      if (isNew)
      {
        String configClassName = configurable.getConfigClass().getName();
        propertySheet.createPropertyEntry("#_configclass", configClassName, null);

        String owner = configurable.getOwner();
        if (owner != null)
        {
          propertySheet.createPropertyEntry("#_owner", owner, null);
        }

        String restrictedAccess = configurable.getRestrictedAccess();
        if (restrictedAccess != null)
        {
          propertySheet.createPropertyEntry("#_restrictedAccess", restrictedAccess, null);
        }

        needCommit = true;
      }

      // Rollback discards the open changes when no property value differed.
      if (needCommit)
      {
        handler.commit();
      } else
        handler.rollback();

      return needCommit;
    } finally
    {
      if (unit != null)
      {
        try
        {
          ReadOnlyHandler.getInstance().closeWorkUnit(unit);
        } catch (ReadOnlyException e)
        {
          loc.traceThrowableT(Severity.ERROR, "Cannot close work unit [" + unit + "]", e);
        }
      }
      handler.closeAllConfigurations();
    }
  }

  /**
   * Returns the live cache map, not a copy; code that reads or changes it alongside
   * getBundleProperties should lock on the map as that method does.
   */
  public HashMap<String, Properties> getCachedBundleProperties()
  {
    return bundleProperties;
  }

  /**
   * Looks up a text by falling back through locale-specific bundles until one returns a value. For
   * path "/a/texts" and locale de_CH the order is "/a/texts_de_CH", "/a/texts_de",
   * "/a/texts_en_US", "/a/texts_en", then "/a/texts". Locale.getCountry returns an empty string
   * when there is no country, so for plain "de" the first try is "/a/texts_de_".
   */
  public String getBundleProperties(String path, String name, Locale locale)
  {
    final String subloc = "getBundleProperties";
    if (loc.bePath())
      loc.entering(subloc, new Object[] { path, name, locale });

    String language = locale == null ? null : locale.getLanguage();
    String country = locale == null ? null : locale.getCountry();
    String result;

    if (language != null && country != null)
    {
      result = getBundleProperties(path + "_" + language + "_" + country, name);
      if (result != null)
      {
        loc.exiting(subloc, result);
        return result;
      }
    }

    if (language != null)
    {
      result = getBundleProperties(path + "_" + language, name);
      if (result != null)
      {
        loc.exiting(subloc, result);
        return result;
      }
    }

    result = getBundleProperties(path + DEFAULT_BUNDLE_EXTENSION, name);
    if (result != null)
    {
      loc.exiting(subloc, result);
      return result;
    }

    result = getBundleProperties(path + DEFAULT_LANGUAGE, name);
    if (result != null)
    {
      loc.exiting(subloc, result);
      return result;
    }

    result = getBundleProperties(path, name);

    loc.exiting(subloc, result);

    return result;
  }

  /**
   * Loads "<last segment>.properties" from the meta configuration at the parent path and returns
   * the named key, or null. For "/plugins/ui/texts_de" it opens "CFroot/install/meta/plugins/ui"
   * and reads "texts_de.properties"; for "/texts" the parent part is empty and the file is read
   * from the meta root.
   */
  public String getBundleProperties(String path, String name)
  {
    final String subLoc = "getBundleProperties()";
    loc.entering(subLoc, new Object[] { path, name });

    if (path.length() > 0 && path.charAt(0) != '/')
      path = '/' + path;

    String result = null;
    // Loading happens inside the lock, so each path is read from storage at most once, and
    // concurrent callers wait for it even when they need different bundles.
    synchronized (bundleProperties)
    {
      if (!bundleProperties.containsKey(path))
      {
        ConfigurationHandler handler = null;
        try
        {
          handler = mFactory.getConfigurationHandler();
          String cfgName = "CFroot" + "/" + "install" + "/"
              + "meta";
          int index = path.lastIndexOf('/');
          String fname = path.substring(index + 1) + ".properties";
          String fpath = path.substring(0, index);

          if (fpath.length() > 0)
            cfgName += fpath;

          Configuration cfg = PersistenceUtils.openConfiguration(handler, cfgName, 0);

          if (cfg.existsFile(fname))
          {
            InputStream is = cfg.getFile(fname);

            try
            {
              Properties properties = new Properties();
              properties.load(is);

              bundleProperties.put(path, properties);
              if (loc.bePath())
                loc.pathT(subLoc, "Add bundle [" + path + "]");
            } finally
            {
              if (is != null)
                is.close();
            }
          } else
          {
            if (loc.bePath())
              loc.pathT(subLoc, "File [" + fname + "] doesn't exist in configuration ["
                  + cfg.getPath() + "]");

            // The file is missing: a null entry is cached so later calls skip storage for this
            // path.
            bundleProperties.put(path, null);
          }
        } catch (NameNotFoundException e)
        {
          if (loc.bePath())
            loc.pathT(subLoc, "Bundle for path [" + path + "] doesn't exist");
          bundleProperties.put(path, null);
        } catch (Exception e)
        {
          // Other failures are only logged and nothing is cached, so the next call for this path
          // tries to load again; this call returns null.
          loc.traceThrowableT(Severity.ERROR, "getBundleProperties(" + path + "," + name + ")", e);
        } finally
        {
          if (handler != null)
          {
            try
            {
              handler.closeAllConfigurations();
            } catch (ConfigurationException e)
            {
              loc.traceThrowableT(Severity.ERROR, "Cannot close configurations for bundle [" + path + "]", e);
            }
          }
        }
      }

      // A cached null entry leaves the result null; a loaded bundle without the key also yields
      // null.
      Properties props = bundleProperties.get(path);
      if (props != null)
        result = props.getProperty(name);
    }

    loc.exiting(subLoc, result);

    return result;
  }

  /**
   * Parses the file "name" in the meta configuration at the given path as a "ConfigClass" document
   * checked against "configclass.dtd" and returns the parsed properties. Returns null when the
   * path or file is missing or parsing fails; each case is logged and none throws. Only errors
   * from getting or closing the handler reach the caller.
   */
  public Properties readClassProperties(String path, String name) throws ConfigurationException
  {
    final String subloc = "readClassProperties";
    loc.entering(subloc, new Object[] { path, name });

    Properties result = null;

    if (path.length() > 0 && path.charAt(0) != '/')
      path = '/' + path;

    ConfigurationHandler handler = mFactory.getConfigurationHandler();
    Configuration pluginCfg = null;

    try
    {
      pluginCfg = PersistenceUtils.openConfiguration(handler, "CFroot" + "/"
          + "install" + "/" + "meta" + path, 0);

      if (pluginCfg.existsFile(name))
      {
        InputStream is = null;
        try
        {
          is = pluginCfg.getFile(name);
          result = parser.parse(is, "configclass.dtd",
              "ConfigClass");
        } catch (Exception e)
        {
          loc.traceThrowableT(Severity.ERROR, "Fail to parse [" + name
              + "] ConfigClass from configuration " + pluginCfg.getPath(), e);
        } finally
        {
          if (is != null)
          {
            try
            {
              // A failure to close the stream is logged as a warning and does not affect the
              // parsed result.
              is.close();
            } catch (IOException e)
            {
              loc.traceThrowableT(Severity.WARNING, "Cannot close InputStream for file [" + name
                  + "] in plugin [" + pluginCfg.getPath() + "]", e);
            }
          }
        }
      } else
        loc.warningT(subloc, "ConfigClass [" + name + "] doen't exist in [" + pluginCfg.getPath()
            + "] path");
    } catch (NameNotFoundException e)
    {
      loc.warningT(subloc, "Configuration for [" + path + "] not found. Details: " + e.getMessage());
    } finally
    {
      handler.closeAllConfigurations();
    }

    loc.exiting(subloc, result);

    return result;
  }
}
