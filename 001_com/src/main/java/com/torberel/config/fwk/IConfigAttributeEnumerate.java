package com.torberel.config.fwk;

import java.util.Locale;

/**
 * interface for accessing the meta data of a enumerate attribute
 */
public interface IConfigAttributeEnumerate extends IConfigAttribute
{

    /**
     * Allowed values of the attribute. Each one can be passed as key to getText to get its
     * locale-dependent text.
     */
    public String[] getValues();

    /**
     * Returns the enumeration value text for the given locale
     * <p>
     * This method is intented to be the central location for retrieving representative text values for any given
     * enumeration value. It provides the locale dependent value (text) for the given enumeration value.
     * </p>
     * 
     * @param key
     *            enumeration value
     * @param loc
     *            locale
     * @return locale dependent text value for the specified enumeration value
     */
    public String getText(String key, Locale loc);
    
    /**
     * Returns the enumeration value text for the given locale, in the given representation length
     * <p>
     * This method is intented to be the central location for retrieving representative text values for any given
     * enumeration value. It provides the locale dependent value (text) for the given enumeration value, in the 
     * desired representation length.
     * </p>
     * 
     * @param key
     *            enumeration value
     * @param loc
     *            locale
     * @param length representation length
     * @return locale dependent text value for the specified enumeration value with given representative length
     */
    public String getText(String key, Locale loc, ITextProvider.TextToken length);

    /**
     * Pairs with the SEPARATOR info token.
     */
    public String getSeparator();
}
