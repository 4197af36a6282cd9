package com.torberel.config.fwk.meta;

import com.sap.tc.logging.Severity;
import com.torberel.config.fwk.ConfigException;
import com.torberel.config.fwk.ConfigTypeException;
import com.torberel.config.fwk.IConfigAttribute;
import com.torberel.config.fwk.IConfigAttributeList;
import com.torberel.config.fwk.IConfigClass;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.config.fwk.InitialConfigException;
import com.torberel.config.fwk.InvalidCheckConfigException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Attribute whose value is a list of elements of a single nested attribute
 * type, stored as one separator-delimited string.
 */

public class ConfigAttributeList extends ConfigAttribute implements IConfigAttributeList {
	private static final String SEPARATOR_MARK = "#%";
	/**
	 * Field initialisers run after the super constructor returns, so getInfo already sees the
	 * attribute properties here.
	 */
	private String listType = getInfo(IConfigAttribute.InfoToken.LISTTYPE);
	private ConfigAttribute typeAttribute;

	protected ConfigAttributeList(String name, Properties attribute, IConfigClass configClass) throws InitialConfigException {
		super(name, attribute, configClass);

		// TO DO : Internationalisation !
		if (listType == null) {
			throw new InitialConfigException("No listType defined for attribute <" + getName() + ">");
		}

		// The element attribute is built from a copy of these properties. DEFAULT is removed
		// because it describes the whole list, and TYPE is replaced by listType. All other infos
		// are shared, including SEPARATOR, MIN, MAX and VALUES, so an enum list uses one separator
		// for both its VALUES and its elements.
		Properties nested = (Properties) attribute.clone();
		nested.remove(InfoToken.DEFAULT.toString());
		nested.setProperty(IConfigAttribute.InfoToken.TYPE.toString(), listType);
		// FRAGILE : any other valuation means unknown listType !!!
		if (listType.equalsIgnoreCase("class")) {
			// ConfigAttributeClass
			typeAttribute = new ConfigAttributeClass(name, nested, configClass);
		} else if (listType.equalsIgnoreCase("enum")) {
			// ConfigAttributeEnumerate
			typeAttribute = new ConfigAttributeEnum(name, nested, configClass);
		} else if (listType.equalsIgnoreCase("string")) {
			// ConfigAttributeString
			typeAttribute = new ConfigAttributeString(name, nested, configClass);
		} else if (listType.equalsIgnoreCase("int")) {
			// ConfigAttributeInt
			typeAttribute = new ConfigAttributeInt(name, nested, configClass);
		} else if (listType.equalsIgnoreCase("long")) {
			// ConfigAttributeLong
			typeAttribute = new ConfigAttributeLong(name, nested, configClass);
		} else if (listType.equalsIgnoreCase("float")) {
			// ConfigAttributeFloat
			typeAttribute = new ConfigAttributeFloat(name, nested, configClass);
		} else if (listType.equalsIgnoreCase("boolean")) {
			// ConfigAttributeBoolean
			typeAttribute = new ConfigAttributeBoolean(name, nested, configClass);
		} else if (listType.equalsIgnoreCase("ref")) {
			// ConfigAttributeRef
			typeAttribute = new ConfigAttributeRef(name, nested, configClass);
		} else if (listType.equalsIgnoreCase("configuri")) {
			// ConfigAttributeConfiguri
			typeAttribute = new ConfigAttributeConfiguri(name, nested, configClass);
		} else {
			// listType is matched case-insensitively against the fixed names above. Any other name
			// fails construction.
			throw new InitialConfigException("Unknown attribute type [" + listType + "] for ConfigAttributeList ["
					+ uri.toString() + "]");
		}
	}

	@Override
	public synchronized Object getValueAsObject(IConfigurable configurable) throws ConfigTypeException {
		Object result = null;
		try {
			String value = configurable == null ? null : configurable.getPropertyValue(getName());

			// null stays null and a blank value is an empty list. Anything else is split, trimmed
			// and converted element by element, and a conversion failure is rethrown as a
			// ConfigTypeException.
			if (value == null) {
				result = null;
			} else {
				if (value.trim().equals("")) {
					result = new LinkedList<Object>();
				} else {
					String[] tokens = this.unescapedListElements(value);
					LinkedList<Object> asList = new LinkedList<Object>();
					for (int i = 0; i < tokens.length; i++) {
						String token = tokens[i].trim();
						asList.add(typeAttribute.transformStringToObject(configurable, token));
					}
					result = asList;
				}
			}
		} catch (ConfigException e) {
			throw new ConfigTypeException("[" + this.toString() + "] error accessing value as object for ["
					+ configurable.toString() + "]", e);
		}

		return result;
	}

	@Override
	public String getValueAsString(Object object) throws ConfigTypeException {
		try {
			if (object == null) {
				return null;
			} else if (object instanceof Collection) {

				Collection<Object> collection = (Collection<Object>) object;
				ArrayList<String> stringArray = new ArrayList<String>(collection.size());
				for (Object element : collection) {

					stringArray.add(typeAttribute.getValueAsString(element));
				}
				String[] list = stringArray.toArray(new String[stringArray.size()]);
				// An empty collection gives null, because escapedListValue returns null for no
				// elements. An empty list is therefore stored as null rather than "".
				return escapedListValue(list);
			}
		} catch (ConfigException e) {
			throw new ConfigTypeException("Error in attribute [" + this.getUri().toString()
					+ "] converting an <Object> list property to a string", e);
		}

		// Reached only for input that is not a Collection.
		throw new ConfigTypeException("Not a list type");
	}

	/**
	 * @return The separator between values. Default is ",", overridden by the
	 *         "separator" info
	 */
	public String getSeparator() {

		return getInfo(IConfigAttribute.InfoToken.SEPARATOR) == null ? "," : getInfo(IConfigAttribute.InfoToken.SEPARATOR);
	}
	
	/**
	 * @return List.class
	 */
	@Override
	public Class getTypeAsJavaClass() throws ConfigTypeException {
		return java.util.List.class;
	}

	/**
	 * 
	 * @return type of all list elements
	 */

	public IConfigAttribute getListElementType() {
		return typeAttribute;
	}

	/**
	 * 
	 * @return type of all list elements, as a string
	 */

	public String getListElementTypeAsString() {
		return typeAttribute.getTypeAsString();
	}

	/**
	 * @return the default value of this property. If it is defined, then use
	 *         it. Otherwise, if the field is mandatory, return typeAttribute
	 *         .getDefault(). Otherwise, return null.
	 * @see com.torberel.config.fwk.meta.ConfigAttribute#getDefault()
	 */
	public String getDefault() {
		String def = super.getDefault();
		if (isMandatory()) {
			// For a mandatory list without a default, the element type's default becomes the whole
			// value. For example, an int list with MIN "1" defaults to "1", a one-element list.
			return (def == null) ? typeAttribute.getDefault() : def;
		} else {
			return def;
		}
	}

	public boolean isUnique() {
		// Only the exact lowercase string "true" turns the constraint on.
		return getInfo(IConfigAttribute.InfoToken.UNIQUE) == null ? false : getInfo(IConfigAttribute.InfoToken.UNIQUE)
				.equals("true");
	}

	/**
	 * Based on the SEPARATOR_MARK = "#%" algorithm : from the escapedListValue
	 * to the notEscapedListElements
	 * 
	 * @param escapedListValue :
	 *            the raw property value
	 * @return the array of clean list elements. Any separator is deleted of the
	 *         list element and any SEPARATOR_MARK is replaced by a separator
	 * @throws ConfigException
	 * 
	 * @see #escapedListValue(String[])
	 * @see #getSeparator()
	 * @see #SEPARATOR_MARK
	 */
	public String[] unescapedListElements(String escapedListValue) throws ConfigException {
		String[] result;
		String separator = getSeparator().trim();
		// split reads the trimmed separator literally and drops trailing empty elements. With ",",
		// "a#%b, c" gives "a,b" and "c". An element that itself held "#%" comes back with the
		// separator in its place.
		String[] elements = escapedListValue.split(Pattern.quote(separator));

		result = elements;
		for (int i = 0; i < result.length; i++) {
			if (result[i].indexOf(SEPARATOR_MARK) != -1) {
				// have to replace all the substrings SEPARATOR_MARK
				result[i] = result[i].replace(ConfigAttributeList.SEPARATOR_MARK, separator);

			}
			result[i] = result[i].trim();
		}

		return result;
	}

	/**
	 * Based on the SEPARATOR_MARK = "#%" algorithm : from the
	 * notEscapedListElements to the escapedListValue
	 * 
	 * @param notEscapedListElements :
	 *            the array of list element
	 * @return the raw list element. Any separator in an element is first
	 *         replace by the SEPARATOR_MARK character string; then the list
	 *         elements are concatenated with " separator " in the expected
	 *         order
	 * @throws ConfigException
	 * 
	 * @see #unescapedListElements(String)
	 * @see #getSeparator()
	 * @see #SEPARATOR_MARK
	 */
	public String escapedListValue(String[] notEscapedListElements) throws ConfigException {
		// Null or no elements give null, not "".
		if (notEscapedListElements == null || notEscapedListElements.length == 0) {
			return null;
		}

		// The trimmed separator is used, so a separator info of " ; " joins with ";".
		String separator = getSeparator().trim();
		StringBuilder buffer = new StringBuilder(notEscapedListElements.length * 30);

		for (int i = 0; i < notEscapedListElements.length; i++) {
			// Elements holding the separator are rewritten in the caller's array. For example,
			// {"a,b","c"} becomes {"a#%b","c"} and the result is "a#%b,c".
			if (notEscapedListElements[i].indexOf(separator) != -1) {
				// have to replace all the separators by SEPARATOR_MARK
				notEscapedListElements[i] = notEscapedListElements[i].replace(separator,
						ConfigAttributeList.SEPARATOR_MARK);

			}
			buffer.append(notEscapedListElements[i]);
			if (i < notEscapedListElements.length - 1) {
				// this is not the last element ! Do not add a separator at the
				// end
				buffer.append(separator);
			}
		}

		return buffer.toString();
	}

	/*****************************************************************************************************************************************************************
	 * Method check() override for ConfigAttributeList
	 * 
	 * @see com.torberel.config.fwk.meta.ConfigAttribute#check(com.torberel.config.fwk.IConfigurable)
	 */
	@Override
	public synchronized void check(IConfigurable configurable) throws InvalidCheckConfigException {
		// Element errors are collected so one exception reports them all. A duplicate under the
		// unique constraint, however, throws at once.
		super.check(configurable);
		String[] tokens;
		String value = configurable.getPropertyValue(getName());

		// empty lists are allowed : no check
		if (value == null || value.trim().length() == 0) {
			return;
		}
		boolean isUnique = isUnique();
		try {
			tokens = this.unescapedListElements(value);
		} catch (ConfigException e) {
			throw new InvalidCheckConfigException("Unexpected format for the property [" + getName() + "]", e);
		}
		StringBuilder buffer = new StringBuilder();
		Integer count = 0;
		HashSet<String> set = new HashSet<String>();
		for (String token : tokens) {
			try {
				typeAttribute.checkStringValue(token);
			} catch (InvalidCheckConfigException e) {
				if (LOC.bePath()) {
					LOC.traceThrowableT(Severity.PATH, "Element [" + token + "] is not valid", e);
				}
				buffer.append(e.getMessage());
				buffer.append(",");
				count++;
			}
			if (isUnique) {
				// Duplicates are compared after trimming and include elements that failed their
				// own check.
				if (set.contains(token)) {
					throw new InvalidCheckConfigException(bundleName + ".error024", "unique constraint broken with [" + token
							+ "]", new Object[] { this, token });
				} else {
					set.add(token);
				}
			}
		}
		if (buffer.length() > 0) {
			// Drops the trailing comma added after the last message.
			buffer.deleteCharAt(buffer.length() - 1);
			throw new InvalidCheckConfigException(bundleName + ".error025", "some elements of the property list [" + getName()
					+ "] are invalid : " + buffer.toString(), new Object[] { this, count, buffer.toString() });
		}
	}
	
	
}
