package com.torberel.config.fwk;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * interface for accessing the meta data of a single class <BR>
 */
public interface IConfigClass extends IConfigItem, ITextProvider
{

	/**
	 * The ConfigType CONFIGCLASS.
	 */
	public static final ConfigType CONFIGCLASS = ConfigType.get("CONFIGCLASS");

	/**
	 * Returns the first part of the uri, that do not form the id-key-value pair<BR>
	 * For example, if the uri for localhost ConfigClass is tcp:///hostname/localhost, <BR>
	 * then null is answered. If the localhost ConfigClass is under protocol tcp, port 80, <br>
	 * i.e. tcp://80//hostname/localhost, then tcp://80/ -is answered. As a special case,<br>
	 * if ConfigClass is a folder, i.e. tcp://, the answers is always null.
	 * 
	 * @return The repository of the class
	 */
	public String getName();

	/**
	 * Returns the uri of the ConfigClass. <BR>
	 * For example, if the ConfigClass is localhost, its uri would be tcp:///hostname/localhost.
	 * 
	 * @return The uri of the class
	 */
	public IConfigUri getUri();

	/**
	 * Returns the parent class of the Class. <BR>
	 * For example, if the Class is localhost, its parent is hostname.
	 * 
	 * @return The parent class of the class
	 */
	public IConfigClass getParent();

	/**
	 * Returns the id attribute of the ClassInfo object that describes the ConfigClass. <BR>
	 * 
	 * @return The id atttribute of the class, or null
	 */
	public IConfigAttribute getId();

	/**
	 * Constructs a new configurable and includes/implements it into/in the tree: ensures consistence of all
	 * accompanying configurables (siblings, the parent, the children) and the class/attribute metadata.
	 * 
	 * @param values
	 *            Map of attributes
	 * @return The newly created configurable
	 * @throws InvalidEntryException
	 *             The value for the id-attribute is not compatible to the metadata description
	 */
	public IMutableConfigurable newInstance(Map values) throws InvalidEntryException, InternalConfigException,
			InvalidCheckConfigException;

	/**
	 * Constructs a new configurable and includes/implements it into/in the tree: ensures consistence of all
	 * accompanying configurables (siblings, the parent, the children) and the class/attribute metadata.
	 * 
	 * @param values
	 *            Map of attributes
	 * @param id
	 *            representing the id value of the configurable
	 * @return The newly created configurable
	 * @throws InvalidEntryException
	 *             The value for the id-attribute is not compatible to the metadata description
	 */
	public IMutableConfigurable newInstance(Map values, String id) throws InvalidEntryException,
			InternalConfigException, InvalidCheckConfigException;

	/**
	 * Constructs a new configurable and includes/implements it into/in the tree: ensures consistence of all
	 * accompanying configurables (siblings, the parent, the children) and the class/attribute metadata.
	 * 
	 * @param values
	 *            Map of attributes
	 * @param id
	 *            representing the id value of the configurable
	 * @param name
	 *            representing the repository name (domain semantic)
	 * @return The newly created configurable
	 * @throws InvalidEntryException
	 *             The value for the id-attribute is not compatible to the metadata description
	 */
	public IMutableConfigurable newInstance(Map values, String id, String name) throws InvalidEntryException,
			InternalConfigException, InvalidCheckConfigException;

	/**
	 * Returns the attributes (properties) of the class.
	 * 
	 * @return array of attribute instances
	 */
	public IConfigAttribute[] getAttributes();

	/**
	 * Map form of getAttributes, for lookups like getAttribute.
	 */
	public Map<String, IConfigAttribute> getAttributesAsMap();

	/**
	 * Returns the attributes (properties) of the class sorted by their tree order.
	 * 
	 * @return array of attribute instances
	 */
	public IConfigAttribute[] getSortedAttributes();

	/**
	 * Returns the attributes (properties) of the class sorted by their tree order as list.
	 * 
	 * @return list of attribute instances
	 */
	public List<IConfigAttribute> getSortedAttributesAsList();

	/**
	 * Returns the attributes (properties) of the class sorted by their requested locale dependent sequence as list.
	 * 
	 * @param loc
	 *            the locale
	 * @return sorted list of attributes
	 */
	public List<IConfigAttribute> getSortedAttributesAsList(Locale loc);

	public IConfigAttribute getAttribute(String name);

	public boolean isAbstract();

	/**
	 * Is the handling of changes of configurables instances the same as for unloading or as for loading? If yes, hot
	 * unload/load functionality can be implemented with hot reload functionality. This is the way for easier
	 * configurable authoring!
	 */
	public boolean isHotReloadable();

	public boolean isHotUnloadable();

	public boolean isHotLoadable();

    public boolean isSingleton();

	public boolean isShareable();

	/**
	 * Takes the class by name, not by uri or IConfigClass.
	 */
	public boolean isSubClassOf(String className);

	/**
	 * Uses IConfigClass.InfoToken, not the attribute tokens of IConfigAttribute.
	 */
	public String getInfo(InfoToken token);

    /**
     * Checks (with settings defined in the config class) the given instance for consistency with respect to other
     * instances. This check is done synchronously.
     * 
     * @param configurable
     * @throws InvalidCheckConfigException
     */
	public void check(IConfigurable configurable) throws InvalidCheckConfigException;

    /**
     * Checks (with settings defined in the config class) the given instance for consistency with respect to other
     * instances. This check is done either synchronously or asynchronously depending upon given flag.
     * 
     * @param configurable
     * @param asynchronous
     *            whether to check asynchronously; true will perform exactly as {@link #check(IConfigurable)}.
     * @throws InvalidCheckConfigException
     * @see #check(IConfigurable)
     */
	public void check(IConfigurable configurable, boolean asynchronous) throws InvalidCheckConfigException;

    /**
     * Perform the default (as defined in the custom) instance check for consistency with respect to other instances.
     * This check is done synchronously.
     * 
     * @param configurable
     * @throws InvalidCheckConfigException
     */
	public void checkDefault(IConfigurable configurable) throws InvalidCheckConfigException;

    /**
     * Perform the custom (as defined in the custom) checks for consistency with respect to other class instances. This
     * check is done synchronously.
     * 
     * @param configurable
     * @throws InvalidCheckConfigException
     */
	public void checkCustom(IConfigurable configurable) throws InvalidCheckConfigException;

    /**
     * Perform the custom (as defined in the custom) checks for consistency with respect to other class instances. This
     * check is done either synchronously or asynchronously depending upon given flag.
     * 
     * @param configurable
     * @param asynchronous
     *            whether to check asynchronously; true will perform exactly as {@link #checkCustom(IConfigurable)}.
     * @throws InvalidCheckConfigException
     */
	public void checkCustom(IConfigurable configurable, boolean asynchronous) throws InvalidCheckConfigException;

    /**
     * This method checks if the class info is obsolete! If obsolete parameter is set to TRUE, the class can still work
     * but could stop to work. If obsolete is set to FALSE class works and will work. Obsolete can only be passed for
     * nothing. Removing this parameter is allowed, when you have the feeling that this class is not used anymore.
     * 
     * @return true if class is marked as obsolete, false otherwise
     */
	public boolean isObsolete();

	/**
	 * Indicates whether this configurable is monitored or not (in sense of: do I have my own state attributes?)
	 */
	public boolean isMonitored();
    
    /**
     * Is this config class advanced? Advanced config classes have special requirements.
     * @return flag that this class is advanced
     */
    boolean isAdvanced();

	/**
	 * Token class
	 */
	final class InfoToken extends Enumerate
    {
        /**
         * Keep stable so serialized tokens stay compatible.
         */
        private static final long serialVersionUID = 3865236325352733426L;
        private static HashMap<String, InfoToken> tokens = new HashMap<String, InfoToken>();

		public static final InfoToken ID = get("id");

		/**
		 * This is an info token named "configurable", not the IConfigurable.CONFIGURABLE item
		 * type.
		 */
		public static final InfoToken CONFIGURABLE = get("configurable");

		public static final InfoToken EXTENDS = get("extends");

		public static final InfoToken HOT_RELOAD = get("hotReload");

		public static final InfoToken HOT_UNLOAD = get("hotUnload");

		public static final InfoToken HOT_LOAD = get("hotLoad");

		public static final InfoToken CHECKER = get("configurableChecker");

		public static final InfoToken PROVIDER = get("resourceProvider");

		public static final InfoToken MONITORED = get("monitored");

		/**
		 * CONFIGURABLE and this token have no counterpart among the attribute tokens.
		 */
		public static final InfoToken SOURCE_META_ARCHIVE = get("sourceMetaArchive");

		public static final InfoToken ADVANCED = get("advanced");

		private InfoToken(String token)
		{
			super(token);
		}

		/**
		 * A null token returns null. Any other unknown string is registered, so lookups never fail
		 * for unknown names.
		 */
		public static synchronized InfoToken get(String token)
		{
			if (tokens.get(token) == null && token != null)
			{
				tokens.put(token, new InfoToken(token));
			}
			return tokens.get(token);
		}

	}

}
