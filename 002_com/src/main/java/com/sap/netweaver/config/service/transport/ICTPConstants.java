/*
 * Names shared by the config transport package code: property keys for a package and for each of
 * its items, the transport plugin path, the two class names, two default long values and a
 * separator character; as interface fields all are implicitly public, static and final.
 */
package com.sap.netweaver.config.service.transport;

public interface ICTPConstants extends IConfigTransportPackageParameters {
  public static final long DEFAULT_LOCK = 10000;
  public static final long DEFAULT_WAIT = 20000;

  public static final String CTP_ID = "id";
  public static final String CTP_CREATIONTIME = "creationTime";
  public static final String CTP_UPDATETIME = "updateTime";
  public static final String CTP_MODIFIEDBY = "modifiedBy";
  public static final String CTP_ITEMS = "items";
  public static final String CTP_OWNERID = "ownerId";

  /**
   * Same string as CTP_ID, so a package and its items use one key for their ids.
   */
  public static final String ITEM_ID = "id";
  public static final String ITEM_PATH = "path";
  public static final String ITEM_EXPLICIT = "explicit";
  public static final String ITEM_REFLEVEL = "refLevel";
  public static final String ITEM_TYPE = "type";
  public static final String ITEM_INCLUDESUBCLASSES = "includeSubClasses";
  public static final String ITEM_INCLUDESUBPLUGINS = "includeSubPlugins";

  public static final String TRANSPORT_PLUGIN = "/system/transport";

  public static final String CTP_CLASS = "CTP";
  public static final String CTPITEM_CLASS = "CTPItem";

  public static final char SEPARATOR = ',';

}
