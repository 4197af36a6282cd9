/*
 * Runs one deploy, update or remove of configuration archives as a content-handler transaction.
 * begin() opens a read-only work unit and a configuration handler, then has a Deployer compare the
 * item's archives with those recorded at earlier deployments. Each archive is deployed, updated or
 * deleted, and every result is collected. commit() commits the handler and sends the collected
 * results as one event, while rollback() rolls the handler back. Both close the work unit and all
 * configurations, so they expect begin() to have run first.
 */
package com.torberel.portal.prt.service.config;

import com.sap.engine.frame.cluster.ClusterException;
import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory;
import com.sap.engine.services.content.handler.api.ContentDeployItem;
import com.sap.engine.services.content.handler.api.ContentOperationInfo;
import com.sap.engine.services.content.handler.api.ContentTransaction;
import com.sap.engine.services.content.handler.api.TransactionContext;
import com.sap.engine.services.content.handler.api.exception.ContentHandlerException;
import com.sap.engine.services.content.handler.api.exception.ContentHandlerWarning;
import com.sap.nw.kmc.readonly.api.ReadOnlyException;
import com.sap.nw.kmc.readonly.api.ReadOnlyHandler;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.config.event.EventProxy;
import com.torberel.portal.prt.config.deploy.DeployInfo;
import com.torberel.portal.prt.config.deploy.Deployer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class ConfigTransaction implements ContentTransaction {
	
	
  private static final Location LOC = Location.getLocation(ConfigTransaction.class.getName());
  private TransactionContext transactionCtx;
  /**
   * One of the TYPE_ codes from ConfigTransactionFactory; it picks the branch taken in begin().
   */
  private byte type;
  private ConfigurationHandlerFactory factory;
  /**
   * Created in begin(); commit() and rollback() commit or roll back and close through it.
   */
  private ConfigurationHandler handler;
  /**
   * Result of each archive operation in the order performed, sent as a single update event by
   * commit().
   */
  private ArrayList<DeployInfo> infos;
  /**
   * Read-only work unit opened in begin() and closed by commit() or rollback(), or by begin()
   * itself when it fails.
   */
  private Object unit;

  public ConfigTransaction(TransactionContext transactionCtx, byte type, ConfigurationHandlerFactory factory) {
    this.transactionCtx = transactionCtx;
    this.type = type;
    this.factory = factory;
    this.infos = new ArrayList<DeployInfo>();
  }

  public ContentOperationInfo begin(ContentDeployItem cItem) throws ContentHandlerException, ContentHandlerWarning {
    if (LOC.bePath()) LOC.pathT("Begin ConfigTransaction of type [" + ConfigTransactionFactory.getTypeAsString(type) + "]");
    long time = System.currentTimeMillis();
    // Sub-configuration under which the Deployer reads and writes deploy infos and archive data.
    Configuration cfg = transactionCtx.getContentSubConfig();

    File[] archiveFiles = cItem.getArchiveFiles();
    // Stays empty for a removal, so the returned ContentOperationInfo then names no archives.
    String[] archiveNames = new String[]{};

    ArrayList<File> cafiles = new ArrayList<File>();
    // For deploy and update, only files ending in ".configarchive" are kept; files a.configarchive
    // and readme.txt give archiveFiles [a.configarchive].
    if (type != ConfigTransactionFactory.TYPE_REMOVE) {
      for (File file : archiveFiles) {
        if (file.getName().endsWith(IConfigServiceConstants.CA_EXTENSION)) {
          cafiles.add(file);
        }
      }
      archiveFiles = cafiles.toArray(new File[cafiles.size()]);
      archiveNames = new String[archiveFiles.length];
      for (int i = 0; i < archiveFiles.length; i++) {
        archiveNames[i] = archiveFiles[i].getName();
      }
    }

    try {
      unit = ReadOnlyHandler.getInstance().openWorkUnit("Configuration Framework: ConfigTransaction.begin()");
      handler = factory.getConfigurationHandler();
      Deployer deployer = new Deployer(handler, cfg);
      switch (type) {
        case ConfigTransactionFactory.TYPE_DEPLOY:
        case ConfigTransactionFactory.TYPE_UPDATE:
          // This local map shadows the field: it maps archive file names to the DeployInfo stored
          // at an earlier deployment.
          HashMap<String, DeployInfo> infos = deployer.getDeployInfos();

          HashSet<String> caNames = new HashSet<String>();
          for (File file : archiveFiles) {
            caNames.add(file.getName());
          }

          // archives deployed earlier but no longer part of this item are removed
          for (String ca : infos.keySet()) {
            if (!caNames.contains(ca)) {
              if (LOC.bePath()) LOC.pathT("Remove configuration archive [" + ca + "]");
              DeployInfo prev = infos.get(ca);
              DeployInfo res = deployer.deleteConfigurationArchive(prev);
              this.infos.add(res);
              deployer.traceWarnings(res);
              // The stored deploy info and deployment configurable go too, so later runs no longer
              // see this archive as deployed.
              deployer.deleteDeployInfo(prev);
              deployer.deleteDeploymentConfigurable(prev.getName());
            }
          }
          DeployInfo res;
          for (File file : archiveFiles) {
            String name = file.getName();
            // With earlier archives {a, b} and item files {b, c}, a is deleted above, b is updated
            // here and c is deployed fresh.
            if (infos.containsKey(name)) {
              DeployInfo prev = infos.get(name);
              if (LOC.bePath()) LOC.pathT("Update configuration archive [" + name + "]");
              res = deployer.updateConfigurationArchive(file, prev);
              this.infos.add(res);
            } else {
              if (LOC.bePath()) LOC.pathT("Deploy configuration archive [" + name + "]");
              res = deployer.deployConfigurationArchive(file);
              this.infos.add(res);
            }
            deployer.traceWarnings(res);
            // Results flagged as imports are traced but get no stored deploy info or deployment
            // configurable.
            if (!res.isImport()) {
              deployer.storeDeployInfo(res);
              deployer.createDeploymentConfigurable(res, cItem.getComponentName());
            }
          }
          break;
        case ConfigTransactionFactory.TYPE_REMOVE:
          infos = deployer.getDeployInfos();
          // A removal deletes every recorded archive, whatever files the item carries.
          for (String archive: infos.keySet()) {
            if (LOC.bePath()) LOC.pathT("Remove configuration archive [" + archive + "]");
            DeployInfo prev = infos.get(archive);
            res = deployer.deleteConfigurationArchive(prev);
            this.infos.add(res);
            deployer.traceWarnings(res);
            deployer.deleteDeployInfo(prev);
            deployer.deleteDeploymentConfigurable(prev.getName());
          }
          break;
      }
      try {
        // Runs after any branch; a failure here is only traced and does not fail the transaction.
        deployer.clearBase();
      } catch (ConfigurationException e) {
        LOC.traceThrowableT(Severity.ERROR, "Cannot clear empty configurations", e);
      }
    } catch (ReadOnlyException e) {
      throw new ContentHandlerException(e.getMessage(), e);
    } catch (Exception e) {
      if (unit != null) {
        try {
          ReadOnlyHandler.getInstance().closeWorkUnit(unit);
        } catch(ReadOnlyException re) {
          LOC.traceThrowableT(Severity.ERROR, "Cannot close work unit [" + unit + "]", re);
        }
        unit = null;
      }
      LOC.traceThrowableT(Severity.ERROR, "Cannot perform ConfigTransaction", e);
      throw new ContentHandlerException("Cannot perform ConfigTransaction", e);
    }
    // Lists the names of the kept archives, in the order they were processed.
    ContentOperationInfo info = new ContentOperationInfo(archiveNames);
    if (LOC.bePath()) LOC.pathT("Transaction [" + ConfigTransactionFactory.getTypeAsString(type) + "] for application "
        + cItem.getComponentName() + " complete for [" + (System.currentTimeMillis() - time) + "] ms.");
    return info;
  }

  public void commit() {
    try {
      long time = System.currentTimeMillis();
      // The handler commits first; if it throws ConfigurationException, the event below is
      // skipped.
      handler.commit();
      EventProxy proxy = ConfigService.getConfigService().getConfigurationAccess().getEventProxy();
      DeployInfo[] deployInfos = infos.toArray(new DeployInfo[infos.size()]);
      // All results go out in one event typed TYPE_DEPLOY, removals included.
      proxy.sendMultipleUpdate(deployInfos, EventProxy.TYPE_DEPLOY);
      if (LOC.bePath()) LOC.pathT("Transaction [" + ConfigTransactionFactory.getTypeAsString(type) + "] commit() for [" + (System.currentTimeMillis() - time) + "] ms.");
    } catch (ConfigurationException e) {
      LOC.traceThrowableT(Severity.ERROR, "Cannot commit transaction for [" + handler + "]", e);
    } catch (ClusterException e) {
      LOC.traceThrowableT(Severity.ERROR, "Cannot send cluster event" , e);
    } finally {
      // The work unit and configurations are closed whether the commit and the event succeeded or
      // not.
      if (unit != null) {
        try {
          ReadOnlyHandler.getInstance().closeWorkUnit(unit);
        } catch(ReadOnlyException re) {
          LOC.traceThrowableT(Severity.ERROR, "Cannot close work unit [" + unit + "]", re);
        }
      }
      try {
        handler.closeAllConfigurations();
      } catch (ConfigurationException e) {
        LOC.traceThrowableT(Severity.ERROR, "Cannot close configurations for [" + handler + "]", e);
      }
    }
  }

  public void rollback() {
    try {
      long time = System.currentTimeMillis();
      // No event is sent on rollback, so the collected results are dropped.
      handler.rollback();
      if (LOC.bePath()) LOC.pathT("Transaction [" + ConfigTransactionFactory.getTypeAsString(type) + "] rollback() for [" + (System.currentTimeMillis() - time) + "] ms.");
    } catch (ConfigurationException e) {
      LOC.traceThrowableT(Severity.ERROR, "Cannot rollback transaction for [" + handler + "]", e);
    } finally {
      if (unit != null) {
        try {
          ReadOnlyHandler.getInstance().closeWorkUnit(unit);
        } catch(ReadOnlyException re) {
          LOC.traceThrowableT(Severity.ERROR, "Cannot close work unit [" + unit + "]", re);
        }
      }
      try {
        handler.closeAllConfigurations();
      } catch (ConfigurationException e) {
        LOC.traceThrowableT(Severity.ERROR, "Cannot close configurations for [" + handler + "]", e);
      }
    }
  }

}
