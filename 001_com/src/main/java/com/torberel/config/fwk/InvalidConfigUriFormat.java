/*
 * ConfigException subtype whose four constructors forward unchanged: message, message with cause,
 * and keyed message with replacements, with or without a cause.
 */
package com.torberel.config.fwk;

public class InvalidConfigUriFormat extends ConfigException {
  private static final long serialVersionUID = 7494197369507703444L;

  public InvalidConfigUriFormat(String message) {
        super(message);
    }
    
    public InvalidConfigUriFormat(String message, Exception e) {
      super(message, e);
    }

    public InvalidConfigUriFormat(String key, String message, Object[] replacements) {
      super(key, message, replacements);
    }

    public InvalidConfigUriFormat(String key, String message, Object[] replacements, Exception e) {
      super(key, message, replacements, e);
    }
    

}
