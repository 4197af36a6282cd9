/*
 * Checked exception that pairs a message with the underlying cause it wraps.
 */
package com.torberel.portal.prt.config.migration;

public class MigrationException extends Exception
{
  private static final long serialVersionUID = -6195749023852203264L;

  /**
   * Package-private, so only classes in this package can construct it.
   */
  MigrationException(String msg, Throwable rootCause)
  {
    super(msg, rootCause);
  }
}
