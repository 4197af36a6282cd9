/*
 * Declares one method that builds a configuration resource object for a configuration id.
 */
package com.torberel.config.service.provider;

public interface IConfigResourceProvider {
  public Object createConfigResource( String configId );
}
