/*
 * Exception type declared where configurables or properties are added, replaced, removed or
 * changed; each constructor forwards to ConfigException.
 */
package com.torberel.config.fwk;

public class InvalidLockException extends ConfigException {

   private static final long serialVersionUID = 9184599000903179877L;

   /**
    * Passes a null key and null replacements, whereas the form with a cause uses the two-argument
    * constructor.
    */
   public InvalidLockException(String message) {
        super(null,message,null);
    }
    
    public InvalidLockException(String message, Exception e) {
      super(message, e);
    }

    public InvalidLockException(String key, String message, String[] replacements) {
        super(key,message,replacements);
    }
    
    public InvalidLockException(String key, String message, Object[] replacements) {
        super(key,message,replacements);
    }
    
    public InvalidLockException(String key, String message, Object[] replacements, Exception e) {
      super(key, message, replacements, e);
    }
}
