package com.torberel.config.service.provider;

import com.torberel.config.fwk.Configuration;

/**
 * The provider that Configuration.getDefaultProvider loads by name: it creates the resource
 * whose class the config id names, through the host's class loaders.
 */
public class DefaultConfigResourceProvider implements IConfigResourceProvider {

  public Object createConfigResource( String configId ) {
    return Configuration.createConfigResource(configId, null);
  }
}
