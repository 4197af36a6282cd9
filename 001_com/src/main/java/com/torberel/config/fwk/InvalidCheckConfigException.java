/*
 * Exception type declared by the check methods of plugins, managers and configurable checkers, and
 * by property setters; besides its forwarding constructors, it can carry the class loader for the
 * resource bundles of its messages.
 */
package com.torberel.config.fwk;

public class InvalidCheckConfigException extends ConfigException {

    private static final long serialVersionUID = -3626324438373518329L;

    public InvalidCheckConfigException(String key, String message, Object[] replacements) {
      super(key, message, replacements);
    }

    public InvalidCheckConfigException(String key, String message, Object[] replacements, Exception e) {
      super(key, message, replacements, e);
    }

    
    public InvalidCheckConfigException(String key, String message, Object[] replacements, Exception[] e) {
      super(key, message, replacements, e);
    }
    
    public InvalidCheckConfigException(String message, Exception e) {
      super(message, e);
    }

   public InvalidCheckConfigException(ConfigException configEx) {
      super(configEx, null);
    }

    /**
     * The message-only form goes through the three-argument constructor with a null key and null
     * replacements.
     */
    public InvalidCheckConfigException(String message) {
      super (null, message, null);
    }
 
    /**
     * Hands an existing check exception and a class loader to ConfigException together, so the
     * loader is set when the exception is wrapped rather than later through
     * setClassLoaderForBundles.
     */
    public InvalidCheckConfigException(InvalidCheckConfigException configEx, ClassLoader classLoader) {
      super(configEx, classLoader);
    }
    // sets the originator class loader used for the resource bundles
    public void setClassLoaderForBundles(ClassLoader classLoader) {
      super.setOriginatorClassLoader(classLoader);
    }

}
