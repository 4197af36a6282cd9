package com.torberel.config.fwk.meta;

import com.torberel.config.fwk.ConfigTypeException;
import com.torberel.config.fwk.IConfigAttribute;
import com.torberel.config.fwk.IConfigClass;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.config.fwk.InitialConfigException;
import com.torberel.config.fwk.InvalidCheckConfigException;

import java.util.Properties;

/**
 * Attribute holding an int, with optional MIN and MAX bounds parsed once at construction.
 */
public class ConfigAttributeInt extends ConfigAttribute {
	private int min;
	private int max;

	protected ConfigAttributeInt(String name, Properties attribute, IConfigClass configClass) throws InitialConfigException {
		super(name, attribute, configClass);

		// current tracks which info is being parsed, so the exception names the one that failed.
		// An inverted range is only logged.
		InfoToken current = null;
		try {
			// Optional : "min"
			current = IConfigAttribute.InfoToken.MIN;
			// The full int range is the starting point. Bounds are only enforced when the matching
			// info is set.
			this.min = Integer.MIN_VALUE;
			if (getInfo(current) != null) {
				min = Integer.parseInt(getInfo(current));
			}

			// Optional : "max"
			current = IConfigAttribute.InfoToken.MAX;
			this.max = Integer.MAX_VALUE;
			if (getInfo(current) != null) {
				max = Integer.parseInt(getInfo(current));
			}

			// Optional : "default"
			current = IConfigAttribute.InfoToken.DEFAULT;
			if (getInfo(current) != null) {
				// Parsed only to reject a malformed default at construction. The result is
				// discarded.
				Integer.parseInt(getInfo(current));
			}

			// Assertion : min <= max
			if (min > max) {
				// Beyond : Internationalisation
				LOC.errorT("Invalid attribute [" + this.toString() + "] : min value (" + min + ") is greater than max value (" + max
						+ ")!");
			}
		} catch (NumberFormatException e) {
			// transform in initialConfigException
			// Beyond : Internationalisation
			throw new InitialConfigException("Invalid attribute <" + getName() + "> : <" + current.toString()
					+ "> is not an integer (" + getInfo(current) + ")", e);
		}
	}

	@Override
	public Object getValueAsObject(IConfigurable configurable) throws ConfigTypeException {
		Object result;
		try {
			String value = configurable == null ? null : configurable.getPropertyValue(getName());
			// A blank stored string reads as null, while transformStringToObject throws on "".
			if (value == null || value.trim().length() == 0) {
				result = null;
			} else {
				result = new Integer(value);
			}
		} catch (NumberFormatException e) {
			throw new ConfigTypeException("[" + this.toString() + "] error accessing value as object for ["
					+ configurable.toString() + "]", e);
		}
		return result;
	}

	/*
	 * @see
	 * com.torberel.config.fwk.meta.ConfigAttribute#transformStringToObject
	 * (IConfigurable, String)
	 */
	@Override
	public Object transformStringToObject(IConfigurable configurable, String value) throws ConfigTypeException {
		try {
			return new Integer(value);
		} catch (NumberFormatException e) {
			throw new ConfigTypeException("[" + this.toString() + "] error accessing value as object for [" + value + "]", e);
		}
	}

	@Override
	public String getValueAsString(Object object) throws ConfigTypeException {
		String result = null;
		if (object == null) {
			result = null;
		} else if (object instanceof Integer) {
			result = ((Integer) object).toString();
		} else {
			throw new ConfigTypeException("Not an integer type");
		}

		return result;
	}

	/**
	 * @return Integer.class
	 */
	@Override
	public Class getTypeAsJavaClass() throws ConfigTypeException {
		return Integer.class;
	}

	/**
	 * 
	 * @return the default value of this property. If it is defined, then use
	 *         it. Otherwise, if the field is mandatory, return min value if it
	 *         is defined, otherwise, return max value if it is defined,
	 *         otherwise return "0" for integer property. Otherwise, return null
	 * @see com.torberel.config.fwk.meta.ConfigAttribute#getDefault()
	 */

	public String getDefault() {
		String result;
		String def = super.getDefault();
		// For a mandatory attribute without a default, the order is MIN, then MAX, then "0". For
		// example, MIN "10" with no MAX gives "10".
		if (isMandatory() && (def == null)) {
			if (getInfo(IConfigAttribute.InfoToken.MIN) == null) {
				if (getInfo(IConfigAttribute.InfoToken.MAX) == null) {
					result = "0";
				} else {
					result = getInfo(IConfigAttribute.InfoToken.MAX);
				}
			} else {
				result = getInfo(IConfigAttribute.InfoToken.MIN);
			}
		} else {
			result = def;
		}
		return result;
	}

	/**
	 * Overloading of method check(IConfigurable) to account for attribute
	 * dependent constraints
	 * 
	 * @param configurable : the configurable object to be checked
	 * @throws InvalidCheckConfigException
	 */
	public void check(IConfigurable configurable) throws InvalidCheckConfigException {
		super.check(configurable);
		String value = configurable.getPropertyValue(getName());
		checkAttributeInt(value);
	}

	/**
	 * 
	 * @see com.torberel.config.fwk.meta.ConfigAttribute#checkStringValue(java.lang.String)
	 */
	@Override
	public void checkStringValue(String value) throws InvalidCheckConfigException {
		super.checkStringValue(value);

		checkAttributeInt(value);
	}

	private void checkAttributeInt(String value) throws InvalidCheckConfigException {
		// conformity with the type is checked
		if (value == null || value.trim().length() == 0) {
			// there has been a check on required
		} else {
			// check conformity with the type
			long intValue = 0;
			try {
				// parseInt accepts only the int range and no surrounding whitespace. "3000000000"
				// or " 5" fail here as format errors (error021), not as range errors, even though
				// intValue is a long.
				intValue = Integer.parseInt(value);
			} catch (java.lang.NumberFormatException e) {

				throw new InvalidCheckConfigException(bundleName + ".error021", "the integer property [" + getName()
						+ "] has an incorrect value [" + value + "]", new Object[] { value, this });
			}

			// Each bound is checked only when its info is set.
			if (getInfo(IConfigAttribute.InfoToken.MIN) != null) {
				if (intValue < min) {
					throw new InvalidCheckConfigException(bundleName + ".error022", "invalid integer property [" + getName()
							+ "] : " + value + " less than " + getInfo(IConfigAttribute.InfoToken.MIN),
							new Object[] { value, getInfo(IConfigAttribute.InfoToken.MIN), this });
				}
			}

			if (getInfo(IConfigAttribute.InfoToken.MAX) != null) {
				if (intValue > max) {
					throw new InvalidCheckConfigException(bundleName + ".error023", "invalid integer property [" + getName()
							+ "] : " + value + " greater than " + getInfo(IConfigAttribute.InfoToken.MAX),
							new Object[] { value, getInfo(IConfigAttribute.InfoToken.MAX), this });
				}
			}
		}
	}
}
