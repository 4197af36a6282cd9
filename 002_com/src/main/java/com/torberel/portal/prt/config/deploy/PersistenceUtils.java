package com.torberel.portal.prt.config.deploy;

import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.frame.core.configuration.ConfigurationLockedException;
import com.sap.engine.frame.core.configuration.DerivedConfiguration;
import com.sap.engine.frame.core.configuration.NameNotFoundException;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

/*
 * Utility class to operate with new configuration persistence implementation
 */
public class PersistenceUtils
{
  private static final Location LOC = Location.getLocation(PersistenceUtils.class);
  

  /*
   * Generates necessary configuration framework structure 
   */
  public static void generateCFStructure(ConfigurationHandler cfgHandler) throws ConfigurationException {
    String subLoc = "generateCFStructure";
    LOC.entering(subLoc);
    
    // Nothing is done unless the check fails; each level below is get-or-create, so rerunning on a
    // partial tree only adds what is missing. Links are set only when a node is created, and
    // existing links are never checked or changed.
    if (!isStructuureConsistent(cfgHandler))
    {
       //check every element of the structure
       //try to create if not exists and link if necessary
       Configuration cfgRoot; 
       
       //if 'root' configuration does not exists it will be created
       try{
         cfgRoot = openConfiguration(cfgHandler, "CFroot", 1);
       }catch(NameNotFoundException e){
         cfgRoot = cfgHandler.createRootConfiguration("CFroot");
       }
       
       //get or create 'base'
       Configuration cfgBase;
       if(!cfgRoot.existsSubConfiguration("base")){
         cfgBase = cfgRoot.createSubConfiguration("base");
       }else{
         cfgBase = cfgRoot.getSubConfiguration("base");
       }
       
       //get or create base/meta
       Configuration cfgBaseMeta;
       if(!cfgBase.existsSubConfiguration("meta")){
          cfgBaseMeta = cfgBase.createSubConfiguration("meta");
       }else{
          cfgBaseMeta = cfgBase.getSubConfiguration("meta");
       }
       
       //get or create base/data
       Configuration cfgBaseData;
       if(!cfgBase.existsSubConfiguration("data")){
          cfgBaseData = cfgBase.createSubConfiguration("data");
       }else{
          cfgBaseData = cfgBase.getSubConfiguration("data");
       }
       
       //get or create 'install'
       Configuration cfgInstall;
       if(!cfgRoot.existsSubConfiguration("install")){
          cfgInstall = cfgRoot.createSubConfiguration("install");
       }else{
          cfgInstall = cfgRoot.getSubConfiguration("install");
       }
       
       //get or create 'install/meta'
       if(!cfgInstall.existsSubConfiguration("meta")){
          // The cast requires the created node to be a DerivedConfiguration. It links to
          // base/meta, so base must be resolved first.
          DerivedConfiguration cfgInstallMeta = (DerivedConfiguration) cfgInstall.createSubConfiguration("meta", 2);
          cfgInstallMeta.setLink(cfgBaseMeta.getPath());
       }
       
       //get or create  'install/data'
       DerivedConfiguration cfgInstallData;
       // install/data is held even when it already exists, because local/data links to its path
       // below.
       if(!cfgInstall.existsSubConfiguration("data")){
          cfgInstallData = (DerivedConfiguration) cfgInstall.createSubConfiguration("data", 2);
          cfgInstallData.setLink(cfgBaseData.getPath());
       }else{
          // An existing install/data must also be a DerivedConfiguration, or the cast throws
          // ClassCastException.
          cfgInstallData = (DerivedConfiguration) cfgInstall.getSubConfiguration("data");
       }
       
       //get or create local
       Configuration cfgLocal;
       if(!cfgRoot.existsSubConfiguration("local")){
          cfgLocal = cfgRoot.createSubConfiguration("local");
       }else{
          cfgLocal = cfgRoot.getSubConfiguration("local");
       }
       
       //get or create local/data
       if(!cfgLocal.existsSubConfiguration("data")){
          // The resulting chain is local/data to install/data to base/data.
          DerivedConfiguration cfgLocalData = (DerivedConfiguration) cfgLocal.createSubConfiguration("data", 2);
          //link installData
          cfgLocalData.setLink(cfgInstallData.getPath());
       }
    }
    LOC.exiting(subLoc);
  }
  
  /*
   * Checks consistency of the configuration framework structure of the specified configuratio handler
   * @param cfgHandler valid handler for checks
   * @return an indication of the completness of the configuration framework structure
   * in the specified configuration. true if the existing structure is consistent. 
   */
  private static boolean isStructuureConsistent(ConfigurationHandler cfgHandler) throws ConfigurationException{
    
    // Only the presence of the nodes is checked, not their links or types.
    Configuration cfg, subCfg;
    
    //check root CF configuration
    try{
      cfg = openConfiguration(cfgHandler, "CFroot", 0);
    }catch(NameNotFoundException nnfe){
      return false;
    }
    
    //if base, install and local does not exist return false
    if(!cfg.existsSubConfiguration("base") ||
        !cfg.existsSubConfiguration("install") ||
        !cfg.existsSubConfiguration("local")){
      return false;
    }

    //check base structure
    subCfg = cfg.getSubConfiguration("base");
    if(!(subCfg.existsSubConfiguration("meta") && subCfg.existsSubConfiguration("data"))){
      return false;
    }

    //check install structure
    subCfg = cfg.getSubConfiguration("install");
    if(!(subCfg.existsSubConfiguration("meta") && subCfg.existsSubConfiguration("data"))){
      return false;
    }

    //check local structure
    subCfg = cfg.getSubConfiguration("local");
    if(!(subCfg.existsSubConfiguration("data"))){
      return false;
    }

    return true;
  }
  
  /**
   * Opens configuration. Tries again if the configuration is locked
   * @param cfgHandler the configuration handler to open the configuration with
   * @param name the configuration full path
   * @param modes the access mode to open the configuration with
   * @return the opened configuration
   * @throws ConfigurationException
   * @throws ConfigurationLockedException
   */
  public static Configuration openConfiguration(ConfigurationHandler cfgHandler, String name, int modes) throws ConfigurationException, ConfigurationLockedException
  {
    String subLoc = "openConfiguration";
    // 6000 retries with 100 ms sleeps allow about 600 seconds and 6001 attempts before the lock
    // exception is rethrown; an interrupt rethrows it at once. Any other ConfigurationException,
    // such as NameNotFoundException, propagates at once, which generateCFStructure relies on.
    int count = 60 * 100;

    while (true)
    {
      try
      {
        return cfgHandler.openConfiguration(name, modes, true);
      }
      catch (ConfigurationLockedException cle)
      {
        try
        {
          Thread.sleep(100);
        }
        catch (InterruptedException ie)
        {
          // An interrupt ends the wait; the thread keeps its interrupt status.
          Thread.currentThread().interrupt();
          throw cle;
        }

        if (count-- == 0)
        {
          LOC.errorT(subLoc, "Unable to open configuration [" + name + "], giving up: " + cle.getMessage());
          throw cle;
        }
      }
    }
  }

  /**
   * Writes everything from a stream into a byte array
   * @param in the stream to read
   * @return the byte array
   */
  public static byte[] readInputStreamInByteArray(InputStream in) throws IOException
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream(1024 * 10);
    byte[] buf = new byte[1024];

    int read;

    // The stream is read to its end but not closed here; the caller owns it.
    while ((read = in.read(buf)) != -1)
      baos.write(buf, 0, read);

    baos.close();

    return baos.toByteArray();
  }
  
  /**
   * Stores the definition of a config class in the repository, creating the folder levels of its path as needed.
   * @param repository base properties containing the whole repository data
   * @param metaPath path to the folder containing the actual config class inside the configuration framework
   * @param filename name of the file which defines the a config calss
   * @param metaProps properties which are defining the config calss
   */
  public static void updateMetaRepository(Properties repository, String metaPath, String filename, Properties metaProps)
  {
    Properties parent = repository;

    if (metaPath != null)
    {
      // StringTokenizer skips empty segments, so "a//b/" walks a, then b.
      StringTokenizer tokenizer = new StringTokenizer(metaPath, "/");
      String token;

      while (tokenizer.hasMoreElements())
      {
        token = tokenizer.nextToken();

        if (parent.containsKey(token))
        {
          // An existing entry at a segment must be a Properties, or the cast throws.
          parent = (Properties) parent.get(token);
        }
        else
        {
          Properties nextLevel = new Properties();
          parent.put(token, nextLevel);
          parent = nextLevel;
        }
      }
    }

    // This also changes the caller's metaProps. filename is used as the key unchanged, while
    // deleteFromMetaRepository removes filename minus ".cc.xml", so the two match only when that
    // stripped form is passed here.
    metaProps.put("##_class_##", filename);
    parent.put(filename, metaProps);
  }

  /**
   * Deletes for particular class name info.
   * @param repository base repository data
   * @param metaPath path to the folder containing the actual config class inside the configuration framework
   * @param filename name of the file which defines the a config calss
   */
  public static void deleteFromMetaRepository(Properties repository, String metaPath, String filename)
  {
    String subLoc = "deleteFromMetaRepository";

    // The last 7 characters are dropped whatever they are, e.g. "portal.cc.xml" gives "portal". A
    // name shorter than 7 characters throws StringIndexOutOfBoundsException.
    String keyName = filename.substring(0, (filename.length() - ".cc.xml".length()));
    Properties parent = repository;

    if (metaPath != null)
    {
      StringTokenizer tokenizer = new StringTokenizer(metaPath, "/");

      while (tokenizer.hasMoreElements())
      {
        // A missing segment leaves parent null and ends the walk, so nothing is removed. Folders
        // emptied here stay until storeMetaRepository cleans up.
        if ((parent = (Properties) parent.get(tokenizer.nextToken())) == null)
        {
          LOC.warningT(subLoc, "Cannot find path [" + metaPath + "/" + filename + "] in meta repository for deletion");
          break;
        }
      }
    }

    if (parent != null && parent.remove(keyName) == null)
    {
      LOC.warningT(subLoc, "Cannot find file [" + metaPath + "/" + filename + "] in meta repository for deletion");
    }
  }
  
  public static Properties loadMetaRepository(Configuration cfg, ConfigParser configParser) throws IOException, ClassNotFoundException, ConfigurationException
  {
    Properties repository;
    // The file holds a Java-serialized Properties tree as written by storeMetaRepository, so
    // readObject can throw ClassNotFoundException.
    if (cfg.existsFile("metarepository.bin"))
    {
      InputStream is = cfg.getFile("metarepository.bin");
      try
      {
       ObjectInputStream ois = new ObjectInputStream(is);
       repository = (Properties) ois.readObject();
      }
      finally
      {
       is.close();
      }
    }
    else
    {
      //no stored repository: rebuild it from the config class files of the configuration
      repository = regenerateMetaRepository(cfg, configParser);
    }
    return repository;
  }
  
  /**
   * Builds the tree shape updateMetaRepository keeps. Files are keyed by their escaped name minus
   * ".cc.xml", e.g. "my_config.cc.xml" gives "myConfig"; subconfigurations are keyed by their raw
   * name.
   */
  private static Properties regenerateMetaRepository(Configuration cfg, ConfigParser configParser) throws IOException, ConfigurationException
  {
    Properties result = new Properties();

    String fileNames[] = cfg.getAllFileEntryNames();
    String key;
    for (String fileName : fileNames)
    {
      if (fileName.endsWith(".cc.xml"))
      {
        //load config class
        key = PersistenceUtils.escape(fileName);
        key = key.substring(0, key.length() - ".cc.xml".length());
        InputStream is = null;
        try
        {
          is = cfg.getFile(fileName);
          // A file that fails to parse is logged and skipped, and the rest of the tree is still
          // built.
          Properties cp = configParser.parse(is, "configclass.dtd", "ConfigClass");
          cp.put("##_class_##", key);
          result.put(key, cp);
        }
        catch (Exception e)
        {
          // config class that cannot be parsed is skipped
          LOC.traceThrowableT(Severity.ERROR, "Fail to parse " + fileName + " ConfigClass from configuration " + cfg.getPath(), e);
        }
        finally 
        {
          // The stream is closed even after a parse failure; an error while closing propagates as
          // IOException.
          if (is != null) 
          {
            is.close();
          }
        }
      }
    }
    String cfgNames[] = cfg.getAllSubConfigurationNames();
    for (String cfgName : cfgNames)
    {
      //get all folders definitions for this folder
      Configuration subCfg = cfg.getSubConfiguration(cfgName);
      Properties fp = regenerateMetaRepository(subCfg, configParser);
      // Subtrees holding no config class are left out.
      if (!fp.isEmpty())
      {
        // Folders are put after the files, so a subfolder named like a class key replaces that
        // class entry.
        result.put(cfgName, fp);
      }
    }
    return result;
  }
  
  private static void cleanUpMetaRepository(Properties metaRepository)
  {
    // Keys are removed after the loop, because removing during keySet iteration throws
    // ConcurrentModificationException.
    ArrayList<Object> toRemoe = new ArrayList<Object>();
    for (Object key : metaRepository.keySet())
    {
      Object value = metaRepository.get(key);
      if (value instanceof Properties)
      {
        Properties props = (Properties) value;
        // Children are cleaned first, so a folder whose subfolders all end up empty is removed in
        // the same pass. Class entries carry "##_class_##" and so are never empty.
        if (!props.isEmpty())
        {
          cleanUpMetaRepository(props);
        }
        if (props.isEmpty())
        {
          toRemoe.add(key);
        }
      }
    }
    for (Object key : toRemoe)
    {
      metaRepository.remove(key);
    }
  }
  
  public static void storeMetaRepository(Configuration cfg, Properties metaRepository) throws IOException, ConfigurationException
  {
      //remove the empty sub repositories
      cleanUpMetaRepository(metaRepository);
      
      // The cleanup changes the caller's repository in place.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream oas = new ObjectOutputStream(baos);
      oas.writeObject(metaRepository);
      // Closing flushes the ObjectOutputStream buffer; calling toByteArray before that could miss
      // trailing data.
      oas.close();
      
      // Every store rewrites the whole tree as one file.
      cfg.updateFileAsStream("metarepository.bin", new ByteArrayInputStream(baos.toByteArray()), true);
  }
    
  /**
   * Deletes the configuration if it has no files and no subconfigurations, then moves up toward
   * rootConfiguration and stops at the first level that is not empty. configuration must lie below
   * rootConfiguration.
   */
  public static void removeEmptyConfigurations(Configuration configuration, Configuration rootConfiguration) throws ConfigurationException
  {
    //never remove the rootConfiguration
    if (configuration.equals(rootConfiguration))
    {
      return;
    }
    // check if the configuration is empty
    if (configuration.getAllFileEntryNames().length <= 0 && configuration.getAllSubConfigurationNames().length <= 0)
    {
      //clear empty configuration 
      String path = configuration.getPath().substring(rootConfiguration.getPath().length() + 1);
      // path is taken before the deletion. With the root at R and the configuration at R/a/b, path
      // is "a/b" and "a" is checked next.
      configuration.deleteConfiguration();
      // recursively call for parent
      int index = path.lastIndexOf('/');
      // A direct child of the root has no '/', so the root is never reached.
      if (index != -1)
      {
        Configuration parent = rootConfiguration.getSubConfiguration(path.substring(0, index));
        removeEmptyConfigurations(parent, rootConfiguration);
      }
    }
  }
  
  /**
   * '_' followed by a lowercase letter becomes that letter in upper case. '_' followed by an
   * uppercase letter, and a trailing '_', stay as they are. Before any other character the '_' is
   * dropped. Examples: "my_config" gives "myConfig", "a__b" gives "a_b", "x_Y" stays "x_Y", "a_1"
   * gives "a1".
   */
  public static String escape(String name)
  {
    final String METHOD = "escape";
    LOC.entering(METHOD, new Object[] { name });
    String result;
    // Names without '_' are returned unchanged.
    if (name.indexOf('_') != -1)
    {
      int lenght = name.length();
      StringBuilder buffer = new StringBuilder(lenght);
      char ch;
      for (int i = 0; i < name.length(); i++)
      {
        ch = name.charAt(i);
        if (ch == '_')
        {
          if (i == lenght - 1)
          {
            // trailing _: keep it as is
            buffer.append(ch);
          }
          else
          {
            char chToEscape = name.charAt(++i);
            if (Character.isUpperCase(chToEscape))
            {
              // _Upper: keep both characters
              buffer.append(ch);
              buffer.append(chToEscape);
            }
            else
            {
              // _lower - escape
              buffer.append(Character.toUpperCase(chToEscape));
            }
          }
        }
        else
        {
          buffer.append(ch);
        }
      }
      result = buffer.toString();
    }
    else
    {
      result = name;
    }
    LOC.exiting(METHOD, result);
    return result;
  }
  
  /**
   * Each uppercase letter becomes '_' plus its lowercase form and each '_' becomes "__". Examples:
   * "myConfig" gives "my_config" and "x_Y" gives "x___y". escape turns both results back into
   * their inputs.
   */
  public static String unescape(String name)
  {
    final String METHOD = "unescape";
    LOC.entering(METHOD, new Object[] { name });
    String result;
    boolean containsEscapeChar = false;
    // Names with neither '_' nor an uppercase letter are returned unchanged.
    for (int i = 0; i < name.length(); i++)
    {
      if (name.charAt(i) == '_' || Character.isUpperCase(name.charAt(i)))
      {
        containsEscapeChar = true;
        break;
      }
    }
    if (containsEscapeChar)
    {
      StringBuilder buffer = new StringBuilder();
      char ch;
      for (int i = 0; i < name.length(); i++)
      {
        ch = name.charAt(i);
        if (Character.isUpperCase(ch))
        {
          buffer.append('_');
          buffer.append(Character.toLowerCase(ch));
        }
        else if (ch == '_')
        {
          // _ ->__
          buffer.append('_');
          buffer.append('_');
        }
        else
        {
          buffer.append(ch);
        }
      }
      result = buffer.toString();
    }
    else
    {
      result = name;
    }
    LOC.exiting(METHOD, result);
    return result;
  }
}
