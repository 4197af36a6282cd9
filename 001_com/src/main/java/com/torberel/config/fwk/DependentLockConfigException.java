/*
 * Lock exception subtype whose three constructors only forward to LockConfigException; the
 * message-only form supplies a null id and null parameters, and the other two differ in parameter
 * array type.
 */
package com.torberel.config.fwk;

/**
 * Exception if the lock/new state is depended from other config objects.
 * 
 */
public class DependentLockConfigException extends LockConfigException
{
  private static final long serialVersionUID = -7602914733391908610L;

  public DependentLockConfigException(String message)
  {
    super(null, message, null);
  }

  public DependentLockConfigException(String id, String message, String[] messageParameters)
  {
    super(id, message, messageParameters);
  }

  public DependentLockConfigException(String id, String message, Object[] messageParameters)
  {
    super(id, message, messageParameters);
  }
}
