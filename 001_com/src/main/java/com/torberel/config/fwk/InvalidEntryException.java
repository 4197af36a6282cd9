/*
 * Exception type declared by property setters and by the plugin methods that create, add, replace
 * or remove configurables; its constructors forward to ConfigException.
 */
package com.torberel.config.fwk;

public class InvalidEntryException extends ConfigException {

    private static final long serialVersionUID = -4212061614894463627L;

    public InvalidEntryException(ConfigException e) {
      super(e, null);
    }

    /**
     * The message-only forms pass a null key and null replacements, so they use the keyed
     * ConfigException constructors rather than the plain message ones.
     */
    public InvalidEntryException(String message) {
      super(null, message, null);
    }

    public InvalidEntryException(String message, Exception e) {
      super(null, message, null, e);
    }

    public InvalidEntryException(String key, String message, Object[] replacements) {
      super(key, message, replacements);
    }
    
    public InvalidEntryException(String key, String message, Object[] replacements, Exception e) {
      super(key, message, replacements, e);
    }

    public InvalidEntryException(String key, String message, Object[] replacements, Exception[] e) {
      super(key, message, replacements, e);
    }

}
