/*
 * Shared string constants; CA_EXTENSION is the file-name suffix ConfigTransaction.begin() uses to
 * pick configuration archives out of a deploy item.
 */
package com.torberel.portal.prt.service.config;

public interface IConfigServiceConstants {

  static final String CA_EXTENSION = ".configarchive";

  static final String CONFIG_USER = "config_fwk_service";

  static final String CM_CONFIG_DIR = "/config/cm";

  static final String SYS_GLOBAL_DIR = "SYS_GLOBAL_DIR";
  static final String INSTANCE_HOST = "INSTANCE_HOST";
  static final String INSTANCE_NUMBER = "INSTANCE_NUMBER";
  static final String INSTANCE_ID = "INSTANCE_ID";

  static final String DATA_SOURCE = "jdbc/SAP/EP_CONFIG";

}
