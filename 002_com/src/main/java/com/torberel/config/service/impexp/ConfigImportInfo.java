/*
 * Collects the outcome of a configuration import around a DeployInfo: exceptions added during the
 * run, their messages, and the deploy info's new, updated and warning lists.
 */
package com.torberel.config.service.impexp;

import com.torberel.portal.prt.config.deploy.DeployInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class ConfigImportInfo implements IConfigImportInfo {
  private List<Exception> m_importExceptions = new Vector();
  private DeployInfo m_deployInfo = null;
  private List<String> m_errorTexts = new ArrayList();

  public ConfigImportInfo()
  {
    this.m_deployInfo = new DeployInfo();
  }

  public ConfigImportInfo(DeployInfo deployInfo) {
    this.m_deployInfo = deployInfo;
  }

  public Set<String> getAddedConfigurables() {
    // Returns a new sorted copy, or an empty set when the deploy info has none, so callers never
    // get null or the live set.
    return this.m_deployInfo.getNewConfigurables() == null ? new TreeSet() : new TreeSet(this.m_deployInfo.getNewConfigurables());
  }

  public List<Exception> getPreviewErrors() {
    return this.m_importExceptions;
  }

  public Set<String> getUpdatedConfigurables() {
    return this.m_deployInfo.getUpdatedConfigurables() == null ? new TreeSet() : new TreeSet(this.m_deployInfo.getUpdatedConfigurables());
  }

  public void addImportException(Exception e) {
    this.m_importExceptions.add(e);
    this.m_errorTexts.add(e.getMessage());
  }

  public void extractImportInformation() {
    // Appends the deploy warnings to the same list that holds the exception messages, and each
    // call appends them again.
    this.m_errorTexts.addAll(this.m_deployInfo.getWarnings());
  }

  public List<String> getImportWarnings() {
    return this.m_errorTexts;
  }
}
