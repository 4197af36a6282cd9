package com.torberel.config.service.impexp;

import com.torberel.config.fwk.IConfigPlugin;
import com.torberel.config.fwk.IConfigurable;

import java.io.OutputStream;
import java.util.Map;

/** This class allows to represent the config manager and use it. 
* Is allow to export configurables
*/
public interface IConfigExport { 
 
 /** archive extension .configarchive */
 public static final String ARCHIVE_EXTENSION = ".configarchive";
 /** par archive extension .par */
 public static final String PAR_ARCHIVE_EXTENSION = ".par";
 /** sda archive extension .sda */
 public static final String SDA_ARCHIVE_EXTENSION = ".sda";


  /** returns this export id.
  * @return id a string representing this export id
  */
  public String getId();

  /** tests if the current export instance is terminated
  * @return the termination status as a boolean
  */
  public boolean isTerminated(); 

  /** returns the IMutableCAdescriptor instance result of this export process*/
  public IMutableCAdescriptor getExportedMutableCAdescriptor();

  /** returns true is the export is empty, that is no add operation was done 
  * @return isEmpty true as long no business data was added to this instance
  */
  public boolean isEmpty();

  /** returns the exported configurables array */
  public IConfigurable[] getExportedConfigurables();

  /** returns the exported configurables as a Map */
  public Map getExportedConfigurablesAsMap();

  /** returns true if forcing export is enable, that is the export 
  * will generate the archive even if it is empty.
  * @return forceExportEnabled true if forcing export is enable
  */
  public boolean isForceExportEnabled();

  /** returns true if forcing exported flag is set, that is the export 
  * will generate the archive even if it is empty.
  * Note: For configurable add or remove operation the exported flag
  * is automatically set to true and it is reset if an addXxx or removeXxx 
  * operation fails.
  * @return forceExportedEnabled true if forcing exported is enable
  */
  public boolean isForceExportedEnabled();

  /** enables forcing export, that is the export 
  * will generate the archive even if it is empty
  */
  public void enableForceExport();

  /** disables forcing export, that is the export 
  * will not generate the archive even if it is empty
  */
  public void disableForceExport();

  /** returns true if auto locking is enable, that is the export 
  * will automatically lock and unlock exported business data
  * @return autoLocked true if auto locking is enable
  */
  public boolean isAutoLocked();

  /** enables auto locking, that is the export 
  * will automatically lock and unlock exported business data
  */
  public void enableAutoLock();

  /** disables auto locking, that is the export 
  * will not lock and unlock exported business data
  */
  public void disableAutoLock();

  /** returns true if auto CA dependencies is enable, that is the export 
  * will automatically calculate and set the CA dependency, used in IConfigExport instance
  * @return autoCAdependencies true if auto CA dependencies is enable
  */
  public boolean isAutoCAdependencies();

  /** enables auto setting CAs dependencies, that is the export 
  * will automatically calculate CAs dependencies of the added configurables
  */
  public void enableAutoCAdependencies();

  /** disables auto setting CAs dependencies, that is the export 
  * will not calculate CAs dependencies of the added configurables
  */
  public void disableAutoCAdependencies();

  /** adds the given configuration plug-ins as a bulk to this export context;
  * can be used with {@link startSequence()} and {@link endSequence()} to allow primary key
  * cache to be valid during this operation
  * @param configPlugins the configuration plug-ins array
  * @param recursive if true the affected operation is performed recursively
  * @exception ImportExportConfigException exception related to ImportExport processing
  *            see error message from {@link getMessage()} and IDs from {@link getErrorId()}
  */
  public void addConfigPlugins(IConfigPlugin[] configPlugins, boolean recursive) 
     throws ImportExportConfigException; 

  /** adds configuration plug-ins to this import with in reference checking;
  * can be used with {@link startSequence()} and {@link endSequence()} to allow primary key
  * cache to be valid during this operation
  * @param configPlugins the configuration plug-ins to be added
  * @param recursive if true the affected operation is performed recursively
  * @param refDeep the deep of checked references forward, that is the referenced, referenced again and so on
  * @param addMissingRefs if true the affected operation is performed recursively
  * @return
     the configurables (at least plug-ins) added with in addition to the given ones, that is only those that has required some references add+
  * @exception ImportExportConfigException exception related to ImportExport processing
  *            see error message from {@link getMessage()} and IDs from {@link getErrorId()}
  * @exception MissingReferenceException missing reference exception related to ImportExport processing
  *            see error message from {@link getMessage()} and IDs from {@link getErrorId()}
  */
  public IConfigurable[] addConfigPluginsWithRefs(IConfigPlugin[] configPlugins, boolean recursive,
     int refDeep, boolean addMissingRefs)
     throws ImportExportConfigException, MissingReferenceException; 

  /** adds the given configuration plug-in as a bulk to this export context;
  * can be used with {@link startSequence()} and {@link endSequence()} to allow primary key
  * cache to be valid during this operation
  * @param config the configuration plug-in to be added
  * @param recursive if true the affected operation is performed recursively
  * @exception ImportExportConfigException exception related to ImportExport processing
  *            see error message from {@link getMessage()} and IDs from {@link getErrorId()}
  */
  public void addConfigPlugin(IConfigPlugin config, boolean recursive) 
     throws ImportExportConfigException; 

  /** adds configuration plug-ins to this import with in reference checking;
  * can be used with {@link startSequence()} and {@link endSequence()} to allow primary key
  * cache to be valid during this operation
  * @param config the configuration plug-in to be added
  * @param recursive if true the affected operation is performed recursively
  * @param refDeep the deep of checked references forward, that is the referenced, referenced again and so on
  * @param addMissingRefs if true the affected operation is performed recursively
  * @return
     the configurables (at least plug-ins) added with in addition to the given one, that is only those that has required some references add+
  * @exception ImportExportConfigException exception related to ImportExport processing
  *            see error message from {@link getMessage()} and IDs from {@link getErrorId()}
  * @exception MissingReferenceException missing reference exception related to ImportExport processing
  *            see error message from {@link getMessage()} and IDs from {@link getErrorId()}
  */
  public IConfigurable[] addConfigPluginWithRefs(IConfigPlugin config, boolean recursive, 
    int refDeep, boolean addMissingRefs)
     throws ImportExportConfigException, MissingReferenceException; 

  /** adds the given configurables as a bulk to this export context;
  * can be used with {@link startSequence()} and {@link endSequence()} to allow primary key
  * cache to be valid during this operation
  * @param configurables the configurables array to be added
  * @exception ImportExportConfigException exception related to ImportExport processing
  *            see error message from {@link getMessage()} and IDs from {@link getErrorId()}
  */
  public void addConfigurables(IConfigurable[] configurables) 
     throws ImportExportConfigException; 

  /** adds configurables to this import with in reference checking;
  * can be used with {@link startSequence()} and {@link endSequence()} to allow primary key
  * cache to be valid during this operation
  * @param configurables the configurables to be added
  * @param refDeep the deep of checked references forward, that is the referenced, referenced again and so on
  * @param addMissingRefs if true the affected operation is performed recursively
  * @return
     the configurables added with in addition to the given ones, that is only those that has required some references add+
  * @exception ImportExportConfigException exception related to ImportExport processing
  *            see error message from {@link getMessage()} and IDs from {@link getErrorId()}
  * @exception MissingReferenceException missing reference exception related to ImportExport processing
  *            see error message from {@link getMessage()} and IDs from {@link getErrorId()}
  */
  public IConfigurable[] addConfigurablesWithRefs(IConfigurable[] configurables, 
    int refDeep, boolean addMissingRefs)
     throws ImportExportConfigException, MissingReferenceException; 

  /** adds the given configurable as a bulk to this export context;
  * can be used with {@link startSequence()} and {@link endSequence()} to allow primary key
  * cache to be valid during this operation
  * @param configurable the configurable to be added
  * @exception ImportExportConfigException exception related to ImportExport processing
  *            see error message from {@link getMessage()} and IDs from {@link getErrorId()}
  */
  public void addConfigurable(IConfigurable configurable) 
     throws ImportExportConfigException; 

  /** adds configurable and its references to this export context;
  * can be used with {@link startSequence()} and {@link endSequence()} to allow primary key
  * cache to be valid during this operation
  * @param configurable the configurable to  be added
  * @param refDeep the deep of checked references forward, that is the referenced, referenced again and so on
  * @param addMissingRefs if true the affected operation is performed recursively
  * @return
     the configurables added with in addition to the given one, that is only those that has required some references add+
  * @exception ImportExportConfigException exception related to ImportExport processing
  *            see error message from {@link getMessage()} and IDs from {@link getErrorId()}
  * @exception MissingReferenceException missing reference exception related to ImportExport processing
  *            see error message from {@link getMessage()} and IDs from {@link getErrorId()}
  */
  public IConfigurable[] addConfigurableWithRefs(IConfigurable configurable, 
    int refDeep, boolean addMissingRefs) 
    throws MissingReferenceException, ImportExportConfigException;

  /** removes the given configurable from this export context;
  * @param configurable the configurable to  be added
  * @exception ImportExportConfigException exception related to ImportExport processing
  *            see error message from {@link getMessage()} and IDs from {@link getErrorId()}
  */
  public void removeConfigurable(IConfigurable configurable) 
     throws ImportExportConfigException; 

  /** removes configurable referenced by the given one in this export context rule;
  * can be used with {@link startSequence()} and {@link endSequence()} to allow primary key
  * cache to be valid during this operation
  * @param configurable the configurable to  be removed
  * @param refDeep the deep of checked references forward, that is the referenced, referenced again and so on
  * @param checkRefs if true the affected operation is performed recursively
  * @exception ImportExportConfigException exception related to ImportExport processing
  *            see error message from {@link getMessage()} and IDs from {@link getErrorId()}
  * @exception MissingReferenceException missing reference exception related to ImportExport processing
  *            see error message from {@link getMessage()} and IDs from {@link getErrorId()}
  */
  public IConfigurable[] removeConfigurableWithRefs(IConfigurable configurable, 
    int refDeep, boolean checkRefs) 
    throws MissingReferenceException, ImportExportConfigException;

  /** exports the content of this import context to given output stream
  * @param targetStream the stream in which the archive will be saved
  * @exception ImportExportConfigException exception related to ImportExport processing
  *            see error message from {@link getMessage()} and IDs from {@link getErrorId()}
  */
  public void doExport(OutputStream targetStream) 
     throws ImportExportConfigException; 

  /** exports the content of this export context as PAR archive to the given output stream
  * @param targetStream the stream in which the archive will be saved
  * @param parArchiveID an identifier representing this PAR archive
  * @exception ImportExportConfigException exception related to ImportExport processing
  *            see error message from {@link getMessage()} and IDs from {@link getErrorId()}
  */
  public void doParExport(OutputStream targetStream, String parArchiveID) 
     throws ImportExportConfigException; 

  /** exports the content of this context to byte array
  * @return byte[] the archive content bytes
  * @exception ImportExportConfigException exception related to ImportExport processing
  *            see error message from {@link getMessage()} and IDs from {@link getErrorId()}
  */
  public byte[] doExport() 
     throws ImportExportConfigException; 

  /** exports the content of this export context to byte array as "PAR" archive; 
  * it is the same method as {@link #doExport()} but it ensures that the archive name is
  * forced to {@link #PAR_ARCHIVE_EXTENSION} at the end of the process
  * @param parArchiveID an identifier representing this PAR archive
  * @return byte[] the archive content bytes
  * @exception ImportExportConfigException exception related to ImportExport processing
  *            see error message from {@link getMessage()} and IDs from {@link getErrorId()}
  */
  public byte[] doParExport(String parArchiveID) 
     throws ImportExportConfigException; 

  /** terminates and frees the current import. The terminated import cannot be used anymore; use the manager
  * to construct another IConfigExport instance 
  */
  public void terminateExport();
  
  /**
   * Sets the ca descriptor properties for the new package
   *
   */
  public void updateCADescriptor(IConfigExport configExport, String caName, String caVersion, String authenName, boolean restart);

}
