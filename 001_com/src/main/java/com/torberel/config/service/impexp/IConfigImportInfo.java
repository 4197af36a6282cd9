package com.torberel.config.service.impexp;

import java.util.List;
import java.util.Set;

/**
 * Outcome of importConfgArchive: configurable names split into new and already existing, plus
 * exceptions and warnings gathered during the import.
 */
public interface IConfigImportInfo {
  /**
   * Get the set of configurables that do not exist in the system
   * @return
   */
  public Set<String> getAddedConfigurables();

  /**
   * Get the set of configurables that already exist in the system
   * @return
   */
  public Set<String> getUpdatedConfigurables();

  /**
   * Get a list of error messages that occurred when the configurables were imported.
   * The messages are in general human readable message strings.
   * @return
   */
  public List<Exception> getPreviewErrors();

  /**
   * Add an exception that has occurred in the process of importing a configuration archive
   * @param t
   */
  public void addImportException(Exception t);

  /**
   * Get an list of warning messages which are related to importing
   * @return
   */
  public List<String> getImportWarnings();

}
