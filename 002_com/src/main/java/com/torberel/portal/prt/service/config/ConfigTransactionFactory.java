/*
 * Hands each transaction context a new ConfigTransaction carrying the handler factory and the
 * fixed operation type given to this factory. getTypeAsString turns a type code into the label
 * used in trace messages.
 */
package com.torberel.portal.prt.service.config;

import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory;
import com.sap.engine.services.content.handler.api.ContentTransaction;
import com.sap.engine.services.content.handler.api.TransactionContext;
import com.sap.engine.services.content.handler.api.TransactionFactory;

public class ConfigTransactionFactory implements TransactionFactory {

  /**
   * Operation codes passed to ConfigTransaction; getTypeAsString maps any other byte to "Unknown".
   */
  static final byte TYPE_DEPLOY = 0;
  static final byte TYPE_UPDATE = 1;
  static final byte TYPE_REMOVE = 2;

  private byte type;
  private ConfigurationHandlerFactory factory;

  ConfigTransactionFactory(ConfigurationHandlerFactory factory, byte type) {
    this.factory = factory;
    this.type = type;
  }

  public ContentTransaction getTransactionInstance(TransactionContext ctx) {
    return new ConfigTransaction(ctx, type, factory);
  }

  public static String getTypeAsString(byte type) {
    switch (type) {
      case ConfigTransactionFactory.TYPE_DEPLOY : return "Deploy";
      case ConfigTransactionFactory.TYPE_UPDATE : return "Update";
      case ConfigTransactionFactory.TYPE_REMOVE : return "Remove";
      default : return "Unknown";
    }
  }

}
