/*
 * Attribute whose value is read, converted and checked as a plain string like the base class, but
 * which reports String as its Java type.
 */
package com.torberel.config.fwk.meta;

import com.torberel.config.fwk.ConfigTypeException;
import com.torberel.config.fwk.IConfigClass;
import com.torberel.config.fwk.InitialConfigException;

import java.util.Properties;

public class ConfigAttributeClass extends ConfigAttribute {

  protected ConfigAttributeClass(String name, Properties attribute, IConfigClass configClass) throws InitialConfigException {
    super(name, attribute, configClass);
  }

  public Class getTypeAsJavaClass() throws ConfigTypeException {
    return String.class;
  }

}
