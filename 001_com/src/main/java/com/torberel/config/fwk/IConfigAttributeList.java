package com.torberel.config.fwk;

/**
 * Metadata of an attribute whose value is one string holding several elements.
 * unescapedListElements and escapedListValue convert between that string and its elements,
 * handling escaped separators.
 */
public interface IConfigAttributeList extends IConfigAttribute {
	
	public IConfigAttribute getListElementType() throws ConfigTypeException;

	public String getListElementTypeAsString();

	/**
	 * Pairs with the UNIQUE info token.
	 */
	public boolean isUnique();

	public String getSeparator();

    /**
     * Splits the given value String into its elements. It takes evtl. escaped separator occurence into account.
     * 
     * @param value complete list attribute value
     * @return splitted string elements
     * @throws ConfigException
     */
    public String[] unescapedListElements(String value) throws ConfigException;

    /**
     * Concatenates a list of Strings to a single String value for this List
     * 
     * @param values values to concatenate
     * @return the value String which represents the concatenated list (for string elements list this is a escaped separator (for elements) concatenated list)
     * @throws ConfigException 
     */
    public String escapedListValue(String[] values) throws ConfigException;

}
