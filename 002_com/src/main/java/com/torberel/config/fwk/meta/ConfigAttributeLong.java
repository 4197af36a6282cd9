/*
 * Describes a configuration attribute whose values are longs. The constructor reads the MIN, MAX
 * and DEFAULT info entries once and keeps the bounds in min and max, which the other methods use
 * to convert, render, default and validate property values. getValueAsObject and
 * transformStringToObject turn the stored string into a Long, and getValueAsString turns it back.
 * check and checkStringValue both pass the value to checkAttributeLong for the parse and range
 * test.
 */
package com.torberel.config.fwk.meta;

import com.torberel.config.fwk.ConfigTypeException;
import com.torberel.config.fwk.IConfigAttribute;
import com.torberel.config.fwk.IConfigClass;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.config.fwk.InitialConfigException;
import com.torberel.config.fwk.InvalidCheckConfigException;

import java.util.Properties;

public class ConfigAttributeLong extends ConfigAttribute {
	/**
	 * Inclusive bounds; each stays at Long.MIN_VALUE or Long.MAX_VALUE when its info entry is
	 * absent.
	 */
	private long min;
	private long max;

	protected ConfigAttributeLong(String name, Properties attribute, IConfigClass configClass)
		throws InitialConfigException
	{
		super(name, attribute, configClass);
		// current records which entry is being parsed so the catch can name it in the error
		// message; it must be set before each parse.
		InfoToken current = null;
		try {
			current = InfoToken.MIN;
			min = Long.MIN_VALUE;
			if (getInfo(current) != null)
				min = Long.parseLong(getInfo(current));
			current = InfoToken.MAX;
			max = Long.MAX_VALUE;
			if (getInfo(current) != null)
				max = Long.parseLong(getInfo(current));
			// The default is parsed only so that a malformed value is rejected here; the parsed
			// result is discarded.
			current = InfoToken.DEFAULT;
			if (getInfo(current) != null)
				Long.parseLong(getInfo(current));
			if ( min > max ) {
				LOC.errorT("Invalid attribute ["+toString()+"] : min value ("+min+") is greater than max value ("+max+")!");
			}

		}
		catch (NumberFormatException e) {
			throw new InitialConfigException("Invalid attribute <" + getName() + "> : <" + current.toString()
				+ "> is not an long (" + getInfo(current) + ")", e);
		}
	}

	public Object getValueAsObject(IConfigurable configurable) throws ConfigTypeException {
		try
		{
			String value = configurable == null ? null : configurable.getPropertyValue(getName());
			// A blank string counts as unset and gives null rather than a parse error.
			if (value == null || value.trim().length() == 0)
				return null;
			// The string is passed untrimmed, so surrounding spaces, as in " 5", make the parse
			// fail and surface as ConfigTypeException.
			return new Long(value);
		}
		catch (NumberFormatException e)
		{
			throw new ConfigTypeException("[" + this.toString() + "] error accessing value as object for [" + configurable.toString() + "]", e);
		}
	}
	
	public Object transformStringToObject(IConfigurable configurable, String value) throws ConfigTypeException {
		try {
			return new Long(value);
		} catch (NumberFormatException e) {
			throw new ConfigTypeException("[" + this.toString() + "] error accessing value as object for [" + value + "]", e);
		}
	}
	
	

	public String getValueAsString(Object object) throws ConfigTypeException {
		if (object == null)
			return null;
		if (object instanceof Long)
			return ((Long)object).toString();
		throw new ConfigTypeException("Not an long type");
	}

	public Class getTypeAsJavaClass() throws ConfigTypeException {
		return Long.class;
	}
	
	public String getDefault() {
		String def = super.getDefault();
		// A mandatory attribute with no default falls back to MIN, then MAX, then "0": with MIN 5
		// and MAX 10 it gives "5", and with only MAX -3 it gives "-3".
		if ( isMandatory() && def == null ) {
			if ( getInfo(InfoToken.MIN) == null ) {
				return getInfo(InfoToken.MAX) == null ? "0" : getInfo(InfoToken.MAX);
			} else {
				return getInfo(InfoToken.MIN);
			}

		} else
			return def;
	}
	public void check(IConfigurable configurable) throws InvalidCheckConfigException {
		super.check(configurable);
		String value = configurable.getPropertyValue(getName());
		checkAttributeLong( value );
	}
	
	public void checkStringValue(String value) throws InvalidCheckConfigException {
		super.checkStringValue(value);
		checkAttributeLong( value );
	}
	
	private void checkAttributeLong( String value ) throws InvalidCheckConfigException {
		// Null or blank values pass without any parse or range check.
		if ( value == null || value.trim().length() == 0 )
			return;
		long longValue = 0;
		try {
			longValue = Long.parseLong(value);
		}
		catch (NumberFormatException e) {
			throw new InvalidCheckConfigException(bundleName+".error026", "the long property [" + getName() + "] has an incorrect value ["+value+"]",
					new Object[] {value, this});
		}
		// Bounds are inclusive and tested only when their info entry exists: with MAX 10, "10"
		// passes and "11" raises error028.
		if ( getInfo(IConfigAttribute.InfoToken.MIN) != null && longValue < min )
			throw new InvalidCheckConfigException(bundleName+".error027", "invalid long property [" + getName() + "] : " + value+" less than "+getInfo(IConfigAttribute.InfoToken.MIN),
					new Object[] {value, getInfo(IConfigAttribute.InfoToken.MIN), this});
		if ( getInfo(IConfigAttribute.InfoToken.MAX) != null && longValue > max )
			throw new InvalidCheckConfigException(bundleName+".error028", "invalid long property [" + getName() + "] : " + value+" greater than "+getInfo(IConfigAttribute.InfoToken.MAX),
					new Object[] {value, getInfo(IConfigAttribute.InfoToken.MAX), this});
	}
}
