/*
 * Exception type thrown by the lock, unlock and lock-owner methods of ILockable and by the
 * get-and-lock methods; its constructors forward unchanged to ConfigException.
 */
package com.torberel.config.fwk;

public class LockConfigException extends ConfigException {
    private static final long serialVersionUID = -2633206812687688419L;

    /**
     * Like InvalidLockException, the message-only form passes null as both key and replacements.
     */
    public LockConfigException(String message) {
      super(null,message,null);
    }
    
    public LockConfigException(String message, Exception e) {
      super(message, e);
    }
    
    public LockConfigException(String key, String message, String[] replacements) {
        super(key,message,replacements);
    }
    
    public LockConfigException(String key, String message, Object[] replacements) {
      super(key,message,replacements);
    }

    public LockConfigException(String key, String message, Object[] replacements, Exception e) {
      super(key,message,replacements,e);
    }

}
