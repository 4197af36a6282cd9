/*
 * Exception type thrown by initialization and by the lookups of the URI resolver and event
 * service; each constructor passes its arguments straight to ConfigException.
 */
package com.torberel.config.fwk;

public class InitialConfigException extends ConfigException {

    private static final long serialVersionUID = -2763223871205142550L;

    /**
     * Wraps an existing ConfigException, passing null in the slot that takes a class loader.
     */
    public InitialConfigException(ConfigException configEx) {
      super(configEx, null);
    }

    public InitialConfigException(String message) {
      super(message);
    }

    public InitialConfigException(String message, Exception e) {
      super(message, e);
    }

    public InitialConfigException(String key, String message, Object[] replacements) {
      super(key, message, replacements);
    }

    public InitialConfigException(String key, String message, Object[] replacements, Exception e) {
      super(key, message, replacements, e);
    }

}
