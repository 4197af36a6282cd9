/*
 * Builds import/export exceptions whose ConfigException key and message are both derived from an
 * error id. Each shorter constructor delegates to one of the two full ones. A lone parameter is
 * wrapped in a one-element array, and an empty array is used when no parameter is given.
 */
package com.torberel.config.service.impexp;

import com.torberel.config.fwk.ConfigException;

/** This class representing thrown exceptions and errors
 * during the use of the Import/Export. 
 */
public class ImportExportConfigException extends ConfigException {

  
  public ImportExportConfigException(String errorId) {
    // The cast picks the single-exception constructor; a bare null would match both the Exception
    // and the Exception[] overloads.
    this(errorId, new Object[0], (Exception)null);
  }
  
  public ImportExportConfigException(String errorId, Exception innerException) {
    this(errorId, new Object[0], innerException);
  }
  
  public ImportExportConfigException(String errorId, Exception[] innerExceptions) {
    this(errorId, new Object[0], innerExceptions);
  }
  
  public ImportExportConfigException(String errorId, Object parameter) {
    this(errorId, new Object[] {parameter}, (Exception)null);
  }
  
  public ImportExportConfigException(String errorId, Object parameter, Exception innerException) {
    this(errorId, new Object[] {parameter}, innerException);
  }
  
  public ImportExportConfigException(String errorId, Object parameter, Exception[] innerExceptions) {
    this(errorId, new Object[] {parameter}, innerExceptions);
  }
  
  public ImportExportConfigException(String errorId, Object[] parameters) {
    this(errorId, parameters, (Exception)null);
  }
  
  public ImportExportConfigException(String errorId, Object[] parameters, Exception innerException) {
    
    // A null errorId falls back to "system_error". For errorId "bad_id" the key becomes the class
    // name plus ".bad_id" and the message becomes "IMPORT-EXPORT-ERROR-[bad_id]".
    super(ImportExportConfigException.class.getName() + "." +
    (errorId == null ? "system_error" : errorId),
      "IMPORT-EXPORT-ERROR-[" + (errorId == null ? "system_error" : errorId) +
        "]", 
      parameters, innerException);
  }
  
  public ImportExportConfigException(String errorId, Object[] parameters, Exception[] innerExceptions) {
    
    super(ImportExportConfigException.class.getName() + "." +
      (errorId == null ? "system_error" : errorId),
      "IMPORT-EXPORT-ERROR-[" + (errorId == null ? "system_error" : errorId) +
        "]", 
      parameters, innerExceptions);
  }
}
