package com.torberel.config.fwk;

import java.util.HashMap;
import java.util.Map;

/**
 * interface for accessing the meta data of a single attribute <BR>
 */
public interface IConfigAttribute extends IConfigItem, ITextProvider
{

    // the name of the attribute that holds the id
    // of the classinfo attribute.
    String CLASSINFO_ATTRIBUTE_NAME = "***classinfo";

    /**
     * Item type for attribute metadata; ConfigType.get is keyed by this string.
     */
    ConfigType ATTRIBUTE = ConfigType.get("ATTRIBUTE");

	public String getName();

	public IConfigUri getUri();

	public String getTypeAsString();

	public Class getTypeAsJavaClass() throws ConfigTypeException;

	public String getDefault();

	public String getRegularExpression();

	public boolean isMandatory();

	public boolean isEncrypted();

	public boolean isHotReloadable();

	public boolean isId();

	public String getInfo(InfoToken token);

	public Map<String, String> getAllInfos();

	public InfoToken[] getInfos();
	
	public InfoToken[] getInfoTokens();
	
	/**
	 * Check the value of this attribute with respect to this attribute definition within the configurable.
	 * 
	 * @param configurable
	 *            the owning configurable
	 * @throws InvalidCheckConfigException
	 *             if the value if not valid with respect to this attribute definition
	 */
	public void check(IConfigurable configurable) throws InvalidCheckConfigException;

	/**
	 * Get the value as an object.
	 * 
	 * @param configurable
	 *            the owning configurable
	 * @return the value as an object; its type depends on the type of this attribute definition
	 * @throws ConfigTypeException
	 *             if the value cannot be represented by its attributes Java class with respect to this attribute
	 *             definition
	 */
	public Object getValueAsObject(IConfigurable configurable) throws ConfigTypeException;

	/**
	 * Get the value (represented by value) as a string. This function is declared here for the following
	 * reasons. First, the usage of the getPropertyValue-method of configurable objects and the returning of its local
	 * variable which contains a string is bad practice because usually object attributes shall be managed exclusively
	 * within the encompassing object itself. By placing the class within the same package as configurable we do not
	 * emphasize this problem. Second, the following case should be possible: an object of a foreign class is the value
	 * of an attribute. When the getPropertyValue is called the type of the custom class is lost and unknown. Therefore
	 * the only way to ensure the consistency to the specified attribute definition is to use this one. This behaviour
	 * shall be forced with this design.
	 * 
	 * @param value
	 * @return the string representation of the value with respect to the attributes meta data
	 * @throws ConfigTypeException
	 */
	public String getValueAsString(Object value) throws ConfigTypeException;

	public boolean isObsolete();

	public boolean isMonitored();
	
	public boolean isAdvanced();

	/**
	 * Tokens are interned by string, so one string always yields the same instance. The tokens map
	 * must stay declared before the constants; otherwise get runs against a null map during class
	 * initialization.
	 */
	final class InfoToken extends Enumerate
    {
        private static final long serialVersionUID = 8522423235750771951L;
        private static HashMap<String, InfoToken> tokens = new HashMap<String, InfoToken>();

		/**
		 * Minimum (count of characters) info tag (for numbers, strings or timestamps).
		 */
		public static final InfoToken MIN = get("min");

		/**
		 * Maximum (count of characters) info tag (for numbers, strings or timestamps).
		 */
		public static final InfoToken MAX = get("max");

		/**
		 * Length limits are kept separate from the MIN and MAX value bounds.
		 */
		public static final InfoToken MIN_LENGTH = get("minLength");

		public static final InfoToken MAX_LENGTH = get("maxLength");

		/**
		 * Default value info tag.
		 */
		public static final InfoToken DEFAULT = get("default");

		/**
		 * Sub classes info tag (for classes or configurable references).
		 */
		public static final InfoToken SUB_CLASSES = get("subClasses");

		public static final InfoToken CHECK = get("check");

		public static final InfoToken SHAREABLE = get("shareable");

		public static final InfoToken UNIQUE = get("unique");

		/**
		 * Exclusive info tag (for configurable references).
		 */
		public static final InfoToken EXCLUSIVE = get("exclusive");

		public static final InfoToken CONSTANT = get("constant");

		/**
		 * Type info tag.
		 */
		public static final InfoToken TYPE = get("type");

		/**
		 * Name info tag.
		 */
		public static final InfoToken NAME = get("name");

		public static final InfoToken MANDATORY = get("mandatory");

		public static final InfoToken ENCRYPT = get("encrypt");

		private InfoToken(String token)
		{
			super(token);
		}

		/**
		 * A null token returns null and is not registered. An unknown string creates and registers
		 * a new token, so this never rejects a name.
		 */
		public static synchronized InfoToken get(String token)
		{
			if (tokens.get(token) == null && token != null)
			{
				tokens.put(token, new InfoToken(token));
			}
			return tokens.get(token);
		}

		/**
		 * These constants come after get but are still initialized in declaration order, after
		 * tokens.
		 */
		public static final InfoToken VALUES = InfoToken.get("values");

		public static final InfoToken CONFIGURI_TYPE = InfoToken.get("configUriType");

		public static final InfoToken CONFIGURI_BASE = InfoToken.get("configUriBase");

		public static final InfoToken LISTTYPE = InfoToken.get("listType");

		public static final InfoToken REFTYPE = InfoToken.get("refType");

		public static final InfoToken SEPARATOR = InfoToken.get("separator");

		public static final InfoToken UNIT = InfoToken.get("unit");

		public static final InfoToken VISIBLE_COLUMN = InfoToken.get("visibleColumn");

		public static final InfoToken VISIBLE_FIELD = InfoToken.get("visibleField");

		public static final InfoToken ORDERED = InfoToken.get("ordered");

		public static final InfoToken REGEXP = InfoToken.get("regexp");
        
        /**
         * Reuses the strings of IConfigClass tokens, so the class and attribute tokens share names
         * such as "id" but remain distinct instances. Renaming one there renames it here, and
         * loading this class initializes IConfigClass.InfoToken.
         */
        public static final InfoToken ID = InfoToken.get(IConfigClass.InfoToken.ID.getValue());

        public static final InfoToken EXTENDS = InfoToken.get(IConfigClass.InfoToken.EXTENDS.getValue());

        public static final InfoToken HOT_RELOAD = InfoToken.get(IConfigClass.InfoToken.HOT_RELOAD.getValue());

        public static final InfoToken HOT_UNLOAD = InfoToken.get(IConfigClass.InfoToken.HOT_UNLOAD.getValue());

        public static final InfoToken HOT_LOAD = InfoToken.get(IConfigClass.InfoToken.HOT_LOAD.getValue());

        public static final InfoToken PROVIDER = InfoToken.get(IConfigClass.InfoToken.PROVIDER.getValue());

        public static final InfoToken CHECKER = InfoToken.get(IConfigClass.InfoToken.CHECKER.getValue());

        public static final InfoToken MONITORED = InfoToken.get(IConfigClass.InfoToken.MONITORED.getValue());

        public static final InfoToken ADVANCED = InfoToken.get(IConfigClass.InfoToken.ADVANCED.getValue());

    }
}
