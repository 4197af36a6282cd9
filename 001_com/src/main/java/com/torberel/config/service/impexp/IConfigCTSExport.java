package com.torberel.config.service.impexp;

/**
 * This Interface is for performing CTS export in case of NWDI
 * It can be retrieved by IConfigImportExportManager.newExport(String, ICAdescriptor) method.
 */
public interface IConfigCTSExport extends IConfigExport
{

  /**
   * isRestartRequired retrieved from the export context
   * export context is initialized based on {@link ICAdescriptor#isRestartRequired()} calculation
   * based on the exported CMs restart requests
   * 
   * @return boolean True if restart request, otherwise false
   */
  public boolean isRestartRequired();

}
