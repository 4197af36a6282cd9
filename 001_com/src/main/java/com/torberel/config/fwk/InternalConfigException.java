/*
 * Exception type that plugins declare for creating, adding, replacing and removing configurables;
 * each constructor forwards unchanged to a ConfigException constructor of the same shape.
 */
package com.torberel.config.fwk;

public class InternalConfigException extends ConfigException {
    private static final long serialVersionUID = 7024910963995491336L;  
  
    public InternalConfigException(ConfigException configEx) {
      super(configEx, null);
    }

    public InternalConfigException(String message) {
      super(message);
    }

    public InternalConfigException(String message, Exception e) {
      super(message, e);
    }

    public InternalConfigException(String key, String message, Object[] replacements) {
      super(key, message, replacements);
    }

    public InternalConfigException(String key, String message, Object[] replacements, Exception e) {
      super(key, message, replacements, e);
    }

    /**
     * Carries several causes at once as an array, a form that InvalidCheckConfigException and
     * InvalidEntryException also offer.
     */
    public InternalConfigException(String key, String message, Object[] replacements, Exception[] e) {
      super(key, message, replacements, e);
    }

}
