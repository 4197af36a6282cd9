package com.torberel.config.service.impexp;

import com.torberel.config.fwk.ConfigException;
import com.torberel.config.fwk.IConfigClientContext;
import com.torberel.config.fwk.IConfigManager;
import com.torberel.config.fwk.IConfigUri;

/**
 * This class allows to use an import object
 */
public interface IConfigImport
{

  /** returns this import id as given by the related archive containing this import
  * @return id a string representing this import id
  */
  public String getId();

  /** tests if the current import instance is ready
  * @return the ready status as a boolean
  */
  public boolean isReady();

  /** tests if the current import instance is applied, that is 
  *this import id will not be used in the import life cycle
  * @return the apply status as a boolean
  */
  public boolean isApplied();

  /** tests if the current import instance is discarded, that is 
  *this import id will not be used in the import life cycle
  * @return the discard status as a boolean 
  */
  public boolean isDiscarded();

  /** returns the import client class context to check if this process is 
  * client (java or servlet) and session dependent
  * @return context the import client class context specific to an import
  */
  public IConfigClientContext getContext();

  /** gets the imported  IMutableCAdescriptor instance that corresponds
  * to the input stream used to imported by this process
  * @return cAdescriptor a IMutableCAdescriptor instance
  */
  public ICAdescriptor getImportedCAdescriptor();

  /** gets the imported IConfigManager instance that corresponds
  * to the input stream used to imported by this process
  * @return imported a configuration IConfigManager instance
  */
  public IConfigManager getImportedConfigManager();

  /** gets the configuration manager instance that corresponds
  * to the targeted process by this import; the targeted
  * config manager varies according the import context
  * @return target a configuration IConfigManager instance
  */
  public IConfigManager getTargetConfigManager();

  /** this method performs an import; the result import exception will be retrieved by {@link #getReport()} 
  * @return newImportExceptions the resulting import exceptions
  * @exception ImportExportConfigException
  */
  public Exception[] doImport() throws ImportExportConfigException;

  /** this method performs an import; the result import exception will be retrieved by {@link #getReport()}
  * @param scenario the import scenarion to be used
  * @return newImportExceptions the resulting import exceptions
  * @exception ImportExportConfigException
  */
  public Exception[] doImport(Scenario scenario) throws ImportExportConfigException;

  /** this method applies a previously performed import; 
  * @return newApplyExceptions the resulting apply exceptions
  * @exception ImportExportConfigException
  */
  public Exception[] applyImport() throws ImportExportConfigException;

  /** this method discards a previously performed import; 
  * WARNING: the new imported temporary resources may not be deleted from file system
  * @return newDiscardExceptions the resulting apply exceptions
  * @exception ImportExportConfigException
  */
  public Exception[] discardImport() throws ImportExportConfigException;

  /** get import/discard report trace as a String
  * @return a result import string result trace
  */
  public String getReport();

  /** gets the import apply/discard result as IImportApplyResult interface representing the added,
  * removed and replaced business data; 
  */
  public IImportApplyResult getApplyReport() throws ImportExportConfigException;

  /** disable the default backup storage in case of import/discard failure
  * WARNING: the default backup/restore process takes time
  * @param boolean store the backup flag (default is true)
  */
  public void setStoreBackupFlag(boolean storeBackup);

  /** save the default backup storage in case of import/discard/apply failure
  * WARNING: the default backup/restore process takes time
  * @param boolean store the CA descriptor flag (default is true)
  */
  public void setStoreDescriptorFlag(boolean storeDescriptor);

  /** save the default backup storage in case of import/discard/apply failure
  * WARNING: the default backup/restore process takes time
  * @param boolean store the import status flag (default is true)
  */
  public void setStoreStatusFlag(boolean storeStatus);

  /** save the default backup storage in case of import/discard/apply failure
  * WARNING: the default backup/restore process takes time
  * @param boolean store the import report flag (default is true)
  */
  public void setStoreReportFlag(boolean storeReport);

  /** trigger the Customer check performance in case of import/apply failure.
  * WARNING: the default customer check process takes time
  * @param boolean storeReport the import report flag (default is true)
  */
  public void setCustomerCheckFlag(boolean customerCheck);

  /** trigger the events storage in case of import/apply failure.
  * WARNING: the storing operation takes time
  * @param boolean enable store events flag (default is true)
  */
  public void setEnableEvents(boolean enableEvents);
  
  /** sets the import process into preView mode;
  * in this mode the exisiting configuration is not altered for import;
  * neither <code>doImport</code>, <code>applyImport</code>, or <code>discardImport</code> methods
  * alters the content;
  * Hint: start seqence before configurables import
  * @exception ConfigException
  */
  public void startSequence() throws ConfigException;

  /** ends the import preview mode and store ad-hoc caches if applicable
  * Hint: end sequence and call appropriate method to release temporary folder
  * @exception ConfigException
  */
  public void endSequence() throws ConfigException;

  /** this interface is used to access information related to applying an import process result
   * this interface behaves as a struct with accessible read only fields
  */
  public interface IImportApplyResult
  {
    /** gets the deleted business data as URI objects array resulting from applying an import process */
    public IConfigUri[] getDeletedConfigurables();

    /** gets the added business data as URI objects array resulting from applying an import process */
    public IConfigUri[] getAddedConfigurables();
    /** gets the replaced business data as URI objects array resulting from applying an import process */
    public IConfigUri[] getReplacedConfigurables();

  }
}
