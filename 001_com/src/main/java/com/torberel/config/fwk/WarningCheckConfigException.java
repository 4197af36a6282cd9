/*
 * An invalid-check-config exception that also carries a bit mask of warning domains. Every
 * constructor sets the mask, and callers read it whole or test one bit at a time through the three
 * isXxxIssue methods; all other state lives in the superclass.
 */
package com.torberel.config.fwk;

public class WarningCheckConfigException extends InvalidCheckConfigException
{
private static final long serialVersionUID = -5347093629474834366L;
public static final int WARN_DOM_NONE = 0;
  public static final int WARN_DOM_PERFORMANCE = 1;
  public static final int WARN_DOM_SECURITY = 2;
  public static final int WARN_DOM_CLUSTER = 4;
  
  /**
   * Bit flags combine by OR, so 6 means security plus cluster and 0 means no domain.
   */
  protected int warningDomainMask = 0;
  



  public WarningCheckConfigException(int warningDomainMask, String aResourceId, String aDetailedMsgId, Object[] aDetailedMsgParms)
  {
    super(aResourceId, aDetailedMsgId, aDetailedMsgParms);
    this.warningDomainMask = warningDomainMask;
  }
  









  public WarningCheckConfigException(int warningDomainMask, String aResourceId, String aDetailedMsgId, Object[] aDetailedMsgParms, WarningCheckConfigException[] childExceptions)
  {
    super(aResourceId, aDetailedMsgId, aDetailedMsgParms, childExceptions);
    this.warningDomainMask = warningDomainMask;
  }
  






  public int getWarningDomainMask()
  {
    return warningDomainMask;
  }
  




  public boolean isPerformanceIssue()
  {
    // Tests one bit only: for a mask of 3 this and isSecurityIssue are true while isClusterIssue
    // is false.
    return (warningDomainMask & WARN_DOM_PERFORMANCE) == WARN_DOM_PERFORMANCE;
  }
  




  public boolean isSecurityIssue()
  {
    return (warningDomainMask & WARN_DOM_SECURITY) == WARN_DOM_SECURITY;
  }
  




  public boolean isClusterIssue()
  {
    return (warningDomainMask & WARN_DOM_CLUSTER) == WARN_DOM_CLUSTER;
  }
  



  public WarningCheckConfigException(int warningDomainMask, String message)
  {
    // The message goes into the superclass's detailed-message-id slot, with a null resource id and
    // null parameters.
    super(null, message, null);
    this.warningDomainMask = warningDomainMask;
  }
  





  public WarningCheckConfigException(int warningDomainMask, String message, Exception e)
  {
    super(message, e);
    this.warningDomainMask = warningDomainMask;
  }
}
