/*
 * Attribute whose value is a URI pointing at another configuration item. The constructor requires
 * a target kind in CONFIGURI_TYPE, mapped from six fixed names to config types, and reads an
 * optional base from CONFIGURI_BASE. Values convert to ConfigUri objects of that kind and back to
 * their path. Checking runs the base checks, then parses the value, applies the base and, when
 * CHECK is "true", requires the resolver to find the item.
 */
package com.torberel.config.fwk.meta;

import com.torberel.config.fwk.ConfigType;
import com.torberel.config.fwk.ConfigTypeException;
import com.torberel.config.fwk.ConfigUri;
import com.torberel.config.fwk.IConfigAttribute;
import com.torberel.config.fwk.IConfigAttributeConfiguri;
import com.torberel.config.fwk.IConfigClass;
import com.torberel.config.fwk.IConfigManager;
import com.torberel.config.fwk.IConfigPlugin;
import com.torberel.config.fwk.IConfigProperty;
import com.torberel.config.fwk.IConfigUri;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.config.fwk.InitialConfigException;
import com.torberel.config.fwk.InvalidCheckConfigException;
import com.torberel.config.fwk.InvalidConfigUriFormat;

import java.util.Properties;

public class ConfigAttributeConfiguri extends ConfigAttribute implements IConfigAttributeConfiguri {


  /**
   * Stays null when no CONFIGURI_BASE token is given.
   */
  private ConfigUri base = null;
  private ConfigType uriType = null;

  protected ConfigAttributeConfiguri(String name, Properties attribute, IConfigClass configClass) throws InitialConfigException {
    super(name, attribute, configClass);
    // need Type information at least
    String type = getInfo(IConfigAttribute.InfoToken.CONFIGURI_TYPE);
    // The target kind is required; construction fails without it.
    if (type == null)
      throw new InitialConfigException("No uriType defined for Uri attribute <" + getName() + ">");
    // Names match exactly and case-sensitively; anything else, e.g. "ConfigClass", fails
    // construction.
    if (type.equals("configmanager")) {
      uriType = IConfigManager.CONFIGMANAGER;
    }
    else if (type.equals("configplugin")) {
      uriType = IConfigPlugin.PLUGIN;
    }
    else if (type.equals("configclass")) {
      uriType = IConfigClass.CONFIGCLASS;
    }
    else if (type.equals("configurable")) {
      uriType = IConfigurable.CONFIGURABLE;
    }
    else if (type.equals("configattribute")) {
      uriType = IConfigAttribute.ATTRIBUTE;
    }
    else if (type.equals("configproperty")) {
      uriType = IConfigProperty.PROPERTY;
    }
    else
      throw new InitialConfigException("Unknow uri type[" + type + "] for uriAttribute [" + getName() + "]");
    // do we have a base ?
    if (getInfo(IConfigAttribute.InfoToken.CONFIGURI_BASE) != null) {
      try {
      	String baseName = getInfo(IConfigAttribute.InfoToken.CONFIGURI_BASE);
      	// A leading slash makes the base absolute; otherwise it is appended to the path of the
      	// owning class URI's base, e.g. root path /r and base x/y give /r/x/y. An empty name takes
      	// the relative branch.
      	if(baseName.length()>0 && baseName.charAt(0)=='/'){
      	  base = new ConfigUri(baseName);	
      	} else {
      		String rootPath = configClass.getUri().getBase().getPath();
      		base = new ConfigUri(rootPath + "/" + baseName);
      	}
      }
      catch (InvalidConfigUriFormat e) {
        throw new InitialConfigException("Attribute uri [" + getName() + "] has an invalid uri format for its base [" + getInfo(IConfigAttribute.InfoToken.CONFIGURI_BASE) + "]", e);
      }
    }
  }

  public Object getValueAsObject(IConfigurable configurable) throws ConfigTypeException {
    try {
      String value = (configurable == null ? null : configurable.getPropertyValue(getName()));
      // Only null maps to null; an empty string is passed to ConfigUri.
      if (value == null)
        return null;
      // The parsed URI carries the attribute's configured target type.
      return new ConfigUri(value, uriType);
    }
    catch (InvalidConfigUriFormat e) {
      // Format errors are rethrown as ConfigTypeException naming this attribute.
      throw new ConfigTypeException("[" + toString() + "] error accessing value as object for [" + configurable.toString() + "]", e);
    }
  }

  public Object transformStringToObject(IConfigurable configurable, String value) throws ConfigTypeException {
    try {
      return new ConfigUri(value, uriType);
    }
    catch (InvalidConfigUriFormat e) {
      throw new ConfigTypeException("[" + toString() + "] error accessing value as object for [" + value + "]", e);
    }
  }

  public String getValueAsString(Object object) throws ConfigTypeException {
    if (object == null) return null;
    if (object instanceof ConfigUri) {
      // Only the path is written; the uri type is not part of the string.
      return ((ConfigUri) object).getPath();
    }
    throw new ConfigTypeException("Not a configuri type");
  }

  public Class getTypeAsJavaClass() throws ConfigTypeException {
    return IConfigUri.class;
  }

  /**
   * @see com.torberel.config.fwk.IConfigAttributeConfiguri#getUriType()
   */
  public ConfigType getUriType() {
    return uriType;
  }

  /**
   * @see com.torberel.config.fwk.IConfigAttributeConfiguri#getBase()
   */
  public IConfigUri getBase() {
    return base;
  }


  public void check(IConfigurable configurable) throws InvalidCheckConfigException {
    super.check(configurable);
    // Reached only with a non-null configurable, since super.check throws for null.
    String value=configurable.getPropertyValue(getName());
    checkAttributeConfiguri(value);
  }

  public void checkStringValue(String value) throws InvalidCheckConfigException{
    super.checkStringValue(value);
    checkAttributeConfiguri(value);
  }
  private void checkAttributeConfiguri(String value) throws InvalidCheckConfigException{
    if (value != null && value.trim().length() != 0) {
      ConfigUri uri = null;
      try {
        // Parsing here ignores uriType; the base, when set, is applied through resolveOnBase
        // before any lookup.
        uri = new ConfigUri(value);
      }
      catch (InvalidConfigUriFormat e) {
        throw new InvalidCheckConfigException("Cannot construct ConfigUri for [" + value + "]", e);
      }
      if (getBase() != null) {
        uri.resolveOnBase(getBase());
      }

      boolean check = getInfo(IConfigAttribute.InfoToken.CHECK) == null ? false : getInfo(IConfigAttribute.InfoToken.CHECK).equals("true");
      // Only an exact "true" in CHECK requires the referenced item to exist, found through the
      // owning class's resolver with the configured uriType; otherwise only the syntax is checked.
      if (check) {
        // the referenced item must be resolvable
        if (configClass.getResolver().getItem(uri, uriType) == null)
         throw new InvalidCheckConfigException(bundleName+".error015","unable to retrieve the item referenced by the property uri ["+getName()+"] : ["+uri.toString()+"]",new Object[]{getName(),uri.toString()});
      }
    }
  }
}
