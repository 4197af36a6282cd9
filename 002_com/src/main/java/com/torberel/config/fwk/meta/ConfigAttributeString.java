/*
 * Describes a string-typed configuration attribute: the constructor reads optional minimum and
 * maximum lengths from the attribute's info tokens, and both check paths run the same length test
 * on a value. An inherited check runs before the length test. When no bound is given, the limits
 * default to 0 and Integer.MAX_VALUE.
 */
package com.torberel.config.fwk.meta;

import com.torberel.config.fwk.ConfigTypeException;
import com.torberel.config.fwk.IConfigAttribute;
import com.torberel.config.fwk.IConfigClass;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.config.fwk.InitialConfigException;
import com.torberel.config.fwk.InvalidCheckConfigException;

import java.util.Properties;

public class ConfigAttributeString extends ConfigAttribute
{

  
  /**
   * Used by getDefault when a mandatory attribute has no declared default.
   */
  public static final String DEFAULT_STRING = "undefined";
  /**
   * Only enforced when a MIN_LENGTH info entry exists; 0 otherwise.
   */
  private int minLength;
  /**
   * Only enforced when a MAX_LENGTH info entry exists; Integer.MAX_VALUE otherwise.
   */
  private int maxLength;


  protected ConfigAttributeString(String name, Properties attribute,
      IConfigClass configClass) throws InitialConfigException
  {
    super(name, attribute, configClass);
    // Tracks which token is being parsed so the NumberFormatException handler can name it in its
    // message.
    IConfigAttribute.InfoToken current = null;
    try
    {
      current = IConfigAttribute.InfoToken.MIN_LENGTH;
      minLength = 0;
      if (getInfo(current) != null)
      {
        minLength = Integer.parseInt(getInfo(current));
      }
      current = IConfigAttribute.InfoToken.MAX_LENGTH;
      maxLength = Integer.MAX_VALUE;
      if (getInfo(current) != null)
      {
        maxLength = Integer.parseInt(getInfo(current));
      }
      // Negative or inverted bounds are only logged; construction continues with the parsed
      // values.
      if (minLength < 0)
      {
        LOC.errorT("Invalid attribute [" + toString()
            + "] : minLength value (" + minLength + ") is negative!");
      }
      if (maxLength < 0)
      {
        LOC.errorT("Invalid attribute [" + toString()
            + "] : maxLength value (" + maxLength + ") is negative!");
      }
      if (minLength > maxLength)
      {
        LOC.errorT("Invalid attribute [" + toString()
            + "] : minLength value (" + minLength
            + ") is greater than maxLength value (" + maxLength + ")!");
      }
    }
    catch (NumberFormatException e)
    {
      // For example, a MAX_LENGTH entry of "ten" produces an InitialConfigException naming
      // MAX_LENGTH and quoting "ten".
      throw new InitialConfigException("Invalid attribute [" + getName()
          + "] : [" + current.toString() + "] is not an integer ("
          + getInfo(current) + ")");
    }
  }


  public Class getTypeAsJavaClass() throws ConfigTypeException
  {
    return String.class;
  }


  public String getDefault()
  {
    String def = super.getDefault();
    // Only mandatory attributes get the placeholder; an optional attribute with no default stays
    // null.
    if (isMandatory() && def == null)
    {
      def = DEFAULT_STRING;
    }
    return def;
  }


  public void check(IConfigurable configurable)
      throws InvalidCheckConfigException
  {
    super.check(configurable);
    // Reads the raw property value by this attribute's name, which may be null when the
    // configurable lacks it.
    String value = configurable.getPropertyValue(getName());
    checkAttributeString(value);
  }


  public void checkStringValue(String value)
      throws InvalidCheckConfigException
  {
    super.checkStringValue(value);
    checkAttributeString(value);
  }


  private void checkAttributeString(String value)
      throws InvalidCheckConfigException
  {
    // Null, empty and whitespace-only values skip both length tests, so "   " passes even with a
    // minimum length of 5.
    if (value == null || value.trim().length() == 0)
    {
      return;
    }
    if (getInfo(IConfigAttribute.InfoToken.MIN_LENGTH) != null)
    {
      // Compares the untrimmed length, so surrounding spaces count toward both bounds.
      if (value.length() < minLength)
      {
        // The message arguments carry the value, the configured bound text and this attribute for
        // the error034 bundle entry.
        throw new InvalidCheckConfigException(
            bundleName + ".error034",
            "invalid size for the string property [" + getName() + "] : "
                + value.length() + " less than "
                + getInfo(IConfigAttribute.InfoToken.MIN_LENGTH),
            new Object[] { value,
                getInfo(IConfigAttribute.InfoToken.MIN_LENGTH), this });
      }
    }
    if (getInfo(IConfigAttribute.InfoToken.MAX_LENGTH) != null)
    {
      if (value.length() > maxLength)
      {
        // The same as the minimum case, using the error035 bundle entry.
        throw new InvalidCheckConfigException(
            bundleName + ".error035",
            "invalid size for the string property [" + getName() + "] : "
                + value.length() + " greater than "
                + getInfo(IConfigAttribute.InfoToken.MAX_LENGTH),
            new Object[] { value,
                getInfo(IConfigAttribute.InfoToken.MAX_LENGTH), this });
      }
    }
  }

}
