package com.torberel.config.service.impexp;

import com.torberel.config.fwk.ConfigException;
import com.torberel.config.fwk.IConfigClientContext;

import java.io.File;
import java.io.InputStream;

/** 
* IConfigImportExportManager the interface to manage archive class descriptors.
*/
public interface IConfigImportExportManager {

  /** gets the installed Content Application Descriptors */
  public ICAdescriptor[] getCAdescriptors() throws ImportExportConfigException;

  /** gets the installed ConfigurableType Descriptors, that is Content types in older implementations */
  public ICMAdescriptor[] getCMAdescriptors() throws ImportExportConfigException;

  /** gets the CA Descriptor with the given name */
  public ICAdescriptor getCAdescriptor(String caName) throws ImportExportConfigException;

  /** gets the CM Descriptor of the given name  that is Content type in older implementations */
  public ICMAdescriptor getCMAdescriptor(String cmName) throws ImportExportConfigException;

  /** gets the current imports, that is all imports which are not discarded or applied 
  * @return  imports an IConfigImport array with all ready imports 
  */
  public IConfigImport[] getImports() throws ImportExportConfigException;

  /** gets the current empty import */
  public IConfigImport getImport(String importId) throws ImportExportConfigException;

  /** gets the current exports, that is all exports which are not terminated */
  public IConfigExport[] getExports() throws ImportExportConfigException;

  /** gets the current exports, that is all exports which are not terminated */
  public IConfigExport[] getExports(IConfigClientContext clientContext) throws ImportExportConfigException;
  
  /** gets the current empty export, this export is used for SDA file export */
  public IConfigExport getExport(String exportId) throws ImportExportConfigException;
  
  /** gets the current empty export for the given ClientUser*/
  public IConfigExport getExport(String exportId, IConfigClientContext clientContext) throws ImportExportConfigException;

  /** gets the new import for the given input stream; 
  * the input stream is related to one archive, that is one import instance
  * @return importInstance a new import instance
  */
  public IConfigImport newImport(String id, IConfigClientContext clientContext, InputStream inputStream) throws ImportExportConfigException;

  /** gets a new empty export for the given id; the id is related to one archive,
  * that is one export instance 
  * @param id the class of export none, par, exportClass1 ...
  * @param exportCAdescriptor descriptor used to initialize the export process
  */
  public IConfigExport newExport(String id, ICAdescriptor exportCAdescriptor) throws ImportExportConfigException;

  /** gets a new empty export for the given id; the id is related to one archive,
  * that is one export instance 
   * @param id the class of export none, par, exportClass1 ...
   * @param exportCAdescriptor descriptor used to initialize the export process
   * @param clientContext client context of the export process
   */
  public IConfigExport newExport(String id, ICAdescriptor exportCAdescriptor, IConfigClientContext clientContext) throws ImportExportConfigException;

  
  /**
   * Imports a configuration archive file and returns what it added, what it updated, and the
   * errors and warnings it collected. ImportExportConfigException extends ConfigException, so
   * catching ConfigException covers both declared exceptions.
   */
  public IConfigImportInfo importConfgArchive(File configArchive, boolean useDtdValidation) throws ImportExportConfigException,
    ConfigException;
  
}
