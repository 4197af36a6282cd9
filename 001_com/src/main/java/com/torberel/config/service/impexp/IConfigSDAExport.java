package com.torberel.config.service.impexp;

/**
 * This Interface is for performing SDA export
 * It can be retrieved by IConfigImportExportManager.newExport(String, ICAdescriptor) method.
 */
public interface IConfigSDAExport extends IConfigExport 
{
  /**
   * Exports the content of this export context to byte array as "SDA" archive; 
   * it is the same method as {@link #doExport()} but it ensures that the archive name is
   * forced to {@link #SDA_ARCHIVE_EXTENSION} at the end of the process.
   * SDA specific set of method calls for the export should be :
   * ... newExport(type, caDescriptor)
   * ... then for each imported CM IMutableCAdescriptor.addCMAdescriptor(CMAdescriptor);
   * ... then addConfigPlugins(arrayOfConfigPlugins, true);
   * ... then doSdaExport(archiveId);
   * ... then terminate the export
   *
   * @param sdaArchiveID an identifier representing this SDA archive
   * @return byte[] the archive content bytes
   * @exception ImportExportConfigException exception related to ImportExport processing
   *            see error message from {@link getMessage()} and IDs from {@link getErrorId()}
   */
  public byte[] doSdaExport(String sdaArchiveID)  throws ImportExportConfigException; 

}
