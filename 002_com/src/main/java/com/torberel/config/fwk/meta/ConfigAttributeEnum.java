package com.torberel.config.fwk.meta;

import com.torberel.config.fwk.ConfigTypeException;
import com.torberel.config.fwk.Enumerate;
import com.torberel.config.fwk.IConfigAttribute;
import com.torberel.config.fwk.IConfigAttributeEnumerate;
import com.torberel.config.fwk.IConfigClass;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.config.fwk.ITextProvider;
import com.torberel.config.fwk.InitialConfigException;
import com.torberel.config.fwk.InvalidCheckConfigException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Attribute whose value must be one of the entries of the VALUES info, split on the separator.
 * Texts for each entry are keyed by its position in that list, so reordering the entries changes
 * which texts they get.
 */
public class ConfigAttributeEnum extends ConfigAttribute implements IConfigAttributeEnumerate {
	private Map<String, String> valuesPositions = null;
	private String[] values = null;

	protected ConfigAttributeEnum(String name, Properties attribute, IConfigClass configClass)
			throws InitialConfigException {
		super(name, attribute, configClass);

		// Mandatory : "values"
		if (getInfo(IConfigAttribute.InfoToken.VALUES) == null) {
			throw new InitialConfigException("No values defined for the enumerate attribute " + getName());
		}

	}

	@Override
	public Object getValueAsObject(IConfigurable configurable) throws ConfigTypeException {
		String value = configurable == null ? null : configurable.getPropertyValue(getName());

		if (value == null) {
			return null;
		}

		// The stored string is wrapped as it is. It is not checked against the allowed values
		// here, only by check and checkStringValue.
		return transformStringToObject(configurable, value);
	}

	/*
	 * @see
	 * com.torberel.config.fwk.meta.ConfigAttribute#transformStringToObject
	 * (IConfigurable, String)
	 */
	@Override
	public Object transformStringToObject(IConfigurable configurable, String value) throws ConfigTypeException {
		return new Enumerate(value);
	}

	@Override
	public String getValueAsString(Object object) throws ConfigTypeException {
		String result = null;
		if (object == null) {
			result = null;
		} else if (object instanceof Enumerate) {
			result = ((Enumerate) object).getValue();
		} else {
			throw new ConfigTypeException("Not an enumerate type");
		}

		return result;
	}

	/**
	 * @return Enumerate.class
	 */
	@Override
	public Class getTypeAsJavaClass() throws ConfigTypeException {
		return Enumerate.class;
	}

	/**
	 * @return the values defined for the attribute in an array
	 */
	public String[] getValues() {
		// Split once and cached in the field. Later calls return the same array, which
		// checkAttributeEnum and getDefault also read directly.
		if (values == null) {
			String vals = getInfo(IConfigAttribute.InfoToken.VALUES);
			// String.split reads the trimmed separator literally and drops trailing empty entries.
			// For example, "red, green ,blue" with "," gives "red", " green ", "blue" before the
			// trimming below.
			values = vals.split(Pattern.quote(getSeparator().trim()));
		}

		// Trimming runs on every call but changes the cached array only on the first one.
		for (int i = 0; i < values.length; i++) {
			values[i] = values[i].trim();
		}

		return values;
	}

	/**
	 * @return the default value of this property. If it is defined, then use
	 *         it. Otherwise, if the field is mandatory, return values[0].
	 *         Otherwise, return null.
	 * @see com.torberel.config.fwk.meta.ConfigAttribute#getDefault()
	 */
	public String getDefault() {
		String defaultValue = super.getDefault();
		String result;
		// Only a mandatory attribute without an explicit default falls back to the first entry,
		// e.g. VALUES "low,high" gives "low". An optional attribute returns its default or null.
		if (isMandatory() && (defaultValue == null)) {
			// Default values for enums are the first value of values
			result = getValues().length > 0 ? values[0] : "";
		} else {
			result = defaultValue;
		}
		return result;
	}

	// / Attribute dependent functions

	/**
	 * @return The separator between values. Default is ",", overridden by the
	 *         "separator" info
	 */

	public String getSeparator() {

		return getInfo(IConfigAttribute.InfoToken.SEPARATOR) == null ? "," : getInfo(IConfigAttribute.InfoToken.SEPARATOR);
	}

	// /////text section

	/**
	 * Return the multilingual text for the tuple (attribute,enumValue)
	 * 
	 * @param enumValue
	 * @param locale
	 * @return the asked text represented by the 2-uple (attribute, enumValue)
	 */
	public String getText(String enumValue, Locale locale) {
		return getText(enumValue, locale, ITextProvider.TextToken.ENUM_CLM);
	}

	/**
	 * Looks the text up by the entry's position, not its value. With VALUES "on,off" on attribute
	 * "mode", "off" maps to position "1" and the key "<token value>.mode.1". A value not in the
	 * list, or a null token, yields null without asking the config class.
	 */
	public String getText(String enumValue, Locale locale, ITextProvider.TextToken token) {
		final String METHOD = "getText";
		LOC.entering(METHOD, new Object[] { enumValue, locale, token });
		String result;
		String enumPosition = getValuesPositions().get(enumValue);

		if (token != null && enumPosition != null) {
			result = configClass.getText(new EnumAttributeTextToken(enumPosition, this, token), locale);
		} else {
			result = null;
		}

		LOC.exiting(METHOD, result);
		return result;
	}

	/**
	 * Overloading of method check(IConfigurable) to account for attribute
	 * dependent constraints
	 * 
	 * @param configurable :
	 *            the configurable to check the value from
	 * @throws InvalidCheckConfigException
	 */
	public void check(IConfigurable configurable) throws InvalidCheckConfigException {
		// Required-ness is left to the superclass check. Blank values are then skipped by
		// checkAttributeEnum.
		super.check(configurable);
		String value = configurable.getPropertyValue(getName());
		checkAttributeEnum(value);
	}

	/**
	 * 
	 * @see com.torberel.config.fwk.meta.ConfigAttribute#checkStringValue(java.lang.String)
	 */
	@Override
	public void checkStringValue(String value) throws InvalidCheckConfigException {
		super.checkStringValue(value);

		checkAttributeEnum(value);
	}

	/**
	 * The match is exact and case-sensitive against the trimmed entries. The value itself is not
	 * trimmed, so " low" fails where "low" passes.
	 */
	private void checkAttributeEnum(String value) throws InvalidCheckConfigException {
		if (value == null || value.trim().length() == 0) {
			// there has been a check on required
		} else {
			boolean found = false;

			// Called for its side effect of filling the values field that the loop reads.
			getValues();
			for (int i = 0; i < values.length; i++) {
				if (values[i].equals(value)) {
					found = true;
					break;
				}
			}
			if (!found) {
				String message1 = bundleName + ".error017";
				String message2 = "the enumerate property [" + getName() + "] as an invalid value : [" + value + "]";
				throw new InvalidCheckConfigException(message1, message2, new Object[] { value,
						getInfo(IConfigAttribute.InfoToken.VALUES), this });
			}
		}
	}

	/**
	 * Return a map (value, position) the values are the keys
	 * 
	 * @return a map (value, position) the values are the keys
	 */
	public Map<String, String> getValuesPositions() {
		// Built lazily once. If an entry appears twice, HashMap.put keeps the later position.
		if (valuesPositions == null) {
			valuesPositions = new HashMap<String, String>();
			// initialize valuesPositions
			String[] values = getValues();
			for (int pos = 0; pos < values.length; pos++) {
				this.valuesPositions.put(values[pos], Integer.toString(pos));
			}
		}
		return valuesPositions;
	}

	/**
	 * Inner class. The key joins the token value, the attribute name and the entry position, and
	 * keeps the token's inherited flag.
	 */
	public class EnumAttributeTextToken extends ITextProvider.TextToken {

		private static final long serialVersionUID = -5779120302979263469L;

		protected EnumAttributeTextToken(String enumValue, IConfigAttribute attribute, ITextProvider.TextToken token) {
			// the key also contains the name of the attribute
			super(token.getValue() + "." + attribute.getName() + "." + enumValue, token.isInherited());
		}
	}
}
