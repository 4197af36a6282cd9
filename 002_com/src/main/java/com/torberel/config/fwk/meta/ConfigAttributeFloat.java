package com.torberel.config.fwk.meta;

import com.torberel.config.fwk.ConfigTypeException;
import com.torberel.config.fwk.IConfigAttribute;
import com.torberel.config.fwk.IConfigClass;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.config.fwk.InitialConfigException;
import com.torberel.config.fwk.InvalidCheckConfigException;

import java.util.Properties;

/**
 * Attribute holding a float, with optional MIN and MAX bounds parsed once at construction.
 */
public class ConfigAttributeFloat extends ConfigAttribute {
	private float min;
	private float max;

	protected ConfigAttributeFloat(String name, Properties attribute, IConfigClass configClass)
			throws InitialConfigException {
		super(name, attribute, configClass);

		// current tracks which info is being parsed, so the InitialConfigException names the one
		// that failed. An inverted range (min > max) is only logged, not rejected.
		InfoToken current = null;
		try {
			// Optional : "min"
			current = IConfigAttribute.InfoToken.MIN;
			// Bounds are enforced only when the matching info is present. These starting values
			// therefore never reject a value and only feed the min > max log below.
			this.min = -Float.MAX_VALUE;
			if (getInfo(current) != null) {
				min = Float.parseFloat(getInfo(current));
			}

			// Optional : "max"
			current = IConfigAttribute.InfoToken.MAX;
			this.max = Float.MAX_VALUE;
			if (getInfo(current) != null) {
				max = Float.parseFloat(getInfo(current));
			}

			// Optional : "default"
			current = IConfigAttribute.InfoToken.DEFAULT;
			if (getInfo(current) != null) {
				// Parsed only to reject a malformed default at construction. The result is
				// discarded.
				Float.parseFloat(getInfo(current));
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
			throw new InitialConfigException("Invalid attribute [" + getName() + "] : [" + current.toString() + "] is not a float ("
					+ getInfo(current) + ")", e);
		}
	}

	@Override
	public Object getValueAsObject(IConfigurable configurable) throws ConfigTypeException {
		Object result;
		try {
			String value = configurable == null ? null : configurable.getPropertyValue(getName());
			// A blank stored string reads as null rather than failing, while
			// transformStringToObject throws on "".
			if (value == null || value.trim().length() == 0) {
				result = null;
			} else {
				result = new Float(value);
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
			return new Float(value);
		} catch (NumberFormatException e) {
			throw new ConfigTypeException("[" + this.toString() + "] error accessing value as object for [" + value + "]", e);
		}
	}

	@Override
	public String getValueAsString(Object object) throws ConfigTypeException {
		String result = null;
		if (object == null) {
			result = null;
		} else if (object instanceof Float) {
			// Float.toString normalises the text, e.g. "2" is written back as "2.0".
			result = ((Float) object).toString();
		} else {
			throw new ConfigTypeException("Not a float type");
		}

		return result;
	}

	/**
	 * @return Float.class
	 */
	@Override
	public Class getTypeAsJavaClass() throws ConfigTypeException {
		return Float.class;
	}

	/**
	 * 
	 * @return the default value of this property. If it is defined, then use
	 *         it. Otherwise, if the field is mandatory, return min value if it
	 *         is defined, otherwise, return max value if it is defined,
	 *         otherwise return "0" for float property. Otherwise, return null.
	 * @see com.torberel.config.fwk.meta.ConfigAttribute#getDefault()
	 */

	public String getDefault() {
		String result;
		String def = super.getDefault();
		// For a mandatory attribute without a default, the order is MIN, then MAX, then "0". For
		// example, MIN "1.5" with MAX "9" gives "1.5". The info string is returned as written, not
		// reformatted.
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
	 * @param configurable to check the configuration data
	 * @throws InvalidCheckConfigException
	 */
	public void check(IConfigurable configurable) throws InvalidCheckConfigException {
		super.check(configurable);
		String value = configurable.getPropertyValue(getName());
		checkAttributeFloat(value);
	}

	/**
	 * 
	 * @see com.torberel.config.fwk.meta.ConfigAttribute#checkStringValue(java.lang.String)
	 */
	@Override
	public void checkStringValue(String value) throws InvalidCheckConfigException {
		super.checkStringValue(value);

		checkAttributeFloat(value);
	}

	private void checkAttributeFloat(String value) throws InvalidCheckConfigException {
		// conformity with the type is checked
		if (value == null || value.trim().length() == 0) {
			// there has been a check on required
		} else {
			// check conformity with the type
			float floatValue = 0.0f;
			try {
				// parseFloat ignores surrounding whitespace, so " 2.5 " passes the format check.
				floatValue = Float.parseFloat(value);
			} catch (java.lang.NumberFormatException e) {

				String message1 = bundleName + ".error018";
				String message2 = "the float property [" + getName() + "] has an incorrect value [" + value + "]";

				throw new InvalidCheckConfigException(message1, message2, new Object[] { value, this });
			}

			// Each bound is checked only when its info is set, against the value parsed in the
			// constructor.
			if (getInfo(IConfigAttribute.InfoToken.MIN) != null) {
				if (floatValue < min) {
					String message1 = bundleName + ".error019";
					String message2 = "invalid float property [" + getName() + "] : " + value + " less than "
							+ getInfo(IConfigAttribute.InfoToken.MIN);
					throw new InvalidCheckConfigException(message1, message2, new Object[] { Float.valueOf(floatValue),
							getInfo(IConfigAttribute.InfoToken.MIN), this });
				}
			}

			if (getInfo(IConfigAttribute.InfoToken.MAX) != null) {
				if (floatValue > max) {
					String message1 = bundleName + ".error020";
					String message2 = "invalid float property [" + getName() + "] : " + value + " greater than "
							+ getInfo(IConfigAttribute.InfoToken.MAX);

					throw new InvalidCheckConfigException(message1, message2, new Object[] { Float.valueOf(floatValue),
							getInfo(IConfigAttribute.InfoToken.MAX), this });
				}
			}
		}
	}
}
