/*
 * Attribute holding a config class's own descriptive data instead of a user value: class name, id
 * attribute and flags read from info tokens. getName returns a fixed name to keep it apart from
 * user attributes, which also makes its text keys end in that name, and value access, formatting
 * and checking all throw because there is no value.
 */
package com.torberel.config.fwk.meta;

import com.torberel.config.fwk.ConfigTypeException;
import com.torberel.config.fwk.IConfigAttribute;
import com.torberel.config.fwk.IConfigAttributeClassinfo;
import com.torberel.config.fwk.IConfigClass;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.config.fwk.InitialConfigException;
import com.torberel.config.fwk.InvalidCheckConfigException;

import java.util.Properties;

public class ConfigAttributeClassinfo extends ConfigAttribute implements IConfigAttributeClassinfo {

  public static final String CIA_NAME="classinfo";
  protected ConfigAttributeClassinfo(String name, Properties attribute, IConfigClass configClass) throws InitialConfigException {
    super(name, attribute, configClass);
  }

  public String getClassName() {
    // With getName fixed, the NAME token, holding the class name, is exposed here.
    return getInfo(IConfigAttribute.InfoToken.NAME);
  }

  public String getAttributeId() {
    return getInfo(IConfigAttribute.InfoToken.ID);
  }

  public boolean isAbstract() {
    String type = getInfo(IConfigAttribute.InfoToken.TYPE);
    // Both this and isSingleton read TYPE, so at most one of them is true.
    return type == null ? false : type.equals("abstract");
  }

  public boolean isHotUnloadable() {
    String hotunload = getInfo(IConfigAttribute.InfoToken.HOT_UNLOAD);
    // Unset means allowed; any value other than "true" turns it off, as for hot load and
    // shareable.
    return hotunload == null ? true : hotunload.equals("true");
  }

  public boolean isHotLoadable() {
    String hotload = getInfo(IConfigAttribute.InfoToken.HOT_LOAD);
    return hotload == null ? true : hotload.equals("true");
  }

  public boolean isSingleton() {
    String type = getInfo(IConfigAttribute.InfoToken.TYPE);
    return type == null ? false : type.equals("singleton");
  }

  public boolean isShareable() {
    String shareable = getInfo(IConfigAttribute.InfoToken.SHAREABLE);
    return shareable == null ? true : shareable.equals("true");
  }

  // override the name with a fixed value in order to make the difference with a user attribute
  public String getName() {
    return CIA_NAME;
  }

  public Object getValueAsObject(IConfigurable configurable) throws ConfigTypeException {
    throw new ConfigTypeException("attribute class info cannot be see as an object !");
  }

  public String getValueAsString(Object object) throws ConfigTypeException {
    throw new ConfigTypeException("attribute class info cannot be seen as an object !");
  }

  public void check(IConfigurable configurable) throws InvalidCheckConfigException {
    String message1=bundleName+".error010";
    String message2="unexpected check on classinfo attribute for class <"+getInfo(IConfigAttribute.InfoToken.NAME)+">";
    // Always throws; check is not meant to run on the classinfo attribute.
    throw new InvalidCheckConfigException(message1, message2, new Object[]{configurable.getConfigClass()});
  }

}
