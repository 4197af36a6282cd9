/*
 * Boolean-typed attribute: non-empty property strings become Boolean objects, Boolean objects
 * format back to "true" or "false", a mandatory attribute without default defaults to "true", and
 * after the base checks only the exact strings "true" and "false" are accepted.
 */
package com.torberel.config.fwk.meta;

import com.torberel.config.fwk.ConfigTypeException;
import com.torberel.config.fwk.IConfigClass;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.config.fwk.InitialConfigException;
import com.torberel.config.fwk.InvalidCheckConfigException;

import java.util.Properties;

public class ConfigAttributeBoolean extends ConfigAttribute {


  protected ConfigAttributeBoolean (String name, Properties attribute, IConfigClass configClass) throws InitialConfigException {
    super(name, attribute, configClass);
  }

  public Object getValueAsObject(IConfigurable configurable) throws ConfigTypeException {
    String value = (configurable == null ? null : configurable.getPropertyValue(getName()));
    // Empty strings, like null, give null rather than Boolean.FALSE.
    if ((value != null) && (value.length() != 0)) {
      return transformStringToObject(configurable, value);
    }
    else {
      return null;
    }
  }

  public Object transformStringToObject(IConfigurable configurable, String value) throws ConfigTypeException {
    // Boolean(String) is true only for "true" ignoring case, so "yes" gives FALSE.
    return new Boolean(value);
  }

  public String getValueAsString(Object object) throws ConfigTypeException {
    if (object == null) return null;
    if (object instanceof java.lang.Boolean)
      return ((Boolean) object).toString();
    else
      throw new ConfigTypeException("Not a boolean type");
  }

  public Class getTypeAsJavaClass() throws ConfigTypeException {
    return Boolean.class;
  }

  public String getDefault() {
   String result = super.getDefault();
   // Only matters for non-constant attributes, since the base default is never null for constants.
   if (isMandatory() && result == null) result = "true";
   return result;
  }

  public void check(IConfigurable configurable) throws InvalidCheckConfigException {
    super.check(configurable);
    // super.check has already rejected a null configurable.
    String value=configurable.getPropertyValue(getName());
    checkAttributeBoolean(value);
  }

  public void checkStringValue(String value) throws InvalidCheckConfigException{
    super.checkStringValue(value);
    checkAttributeBoolean(value);
  }

  private void checkAttributeBoolean(String value) throws InvalidCheckConfigException{
    if (value != null && value.trim().length() != 0) {
      // Blank values skip this test; comparison is case-sensitive, so "TRUE" is rejected.
      if (!("true".equals(value) || "false".equals(value))) {
        String message1 = bundleName + ".error008";
        String message2 = "bad value for property [" + getName() + "] expect [true] or [false] instead of [" + value + "]";
        throw new InvalidCheckConfigException(message1, message2, new Object[]{value, this});
      }
    }
  }
}
