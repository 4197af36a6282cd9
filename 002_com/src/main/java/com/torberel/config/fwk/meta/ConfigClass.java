/*
 * Builds a configuration class from a plugin's property tree: class-level info comes from the
 * "##_classinfo_##" entry, a parent's attributes and unset info are inherited, then local
 * attribute definitions are merged over them and turned into typed attribute objects. Once built,
 * it creates new configurables (filling unspecified properties from attribute defaults), validates
 * them in two stages, per-attribute checks followed by an optional custom checker loaded on first
 * use, and resolves localized texts, falling back up the parent chain. Sorted attribute lists are
 * computed lazily and cached.
 */
package com.torberel.config.fwk.meta;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.config.fwk.ConfigException;
import com.torberel.config.fwk.ConfigUri;
import com.torberel.config.fwk.Configuration;
import com.torberel.config.fwk.IConfigAttribute;
import com.torberel.config.fwk.IConfigAttributeClassinfo;
import com.torberel.config.fwk.IConfigClass;
import com.torberel.config.fwk.IConfigUri;
import com.torberel.config.fwk.IConfigUriResolver;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.config.fwk.IConfigurableChecker;
import com.torberel.config.fwk.IMutableConfigurable;
import com.torberel.config.fwk.ITextProvider;
import com.torberel.config.fwk.InitialConfigException;
import com.torberel.config.fwk.InternalConfigException;
import com.torberel.config.fwk.InvalidCheckConfigException;
import com.torberel.config.fwk.InvalidEntryException;
import com.torberel.config.fwk.WarningCheckConfigException;
import com.torberel.config.fwk.data.ConfigManager;
import com.torberel.config.fwk.data.ConfigPlugin;
import com.torberel.config.fwk.data.Configurable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class ConfigClass implements IConfigClass
{
  /**
   * Appended to the base URI path to locate this class's text bundle.
   */
  public static final String CLASS_BUNDLE_PATH = "/bundles/classes/";

  private static Location LOC = Location.getLocation(ConfigClass.class);

  /**
   * Built from the plugin path plus the class name; while null, toString reports
   * "undefinedConfigClass".
   */
  protected IConfigUri uri = null;
  protected ConfigUri bundleUri = null;
  private IConfigClass parent = null;
  private IConfigAttributeClassinfo classinfo = null;
  /**
   * Holds inherited attributes first, with local definitions replacing them by name; created in
   * initParent.
   */
  private HashMap<String,IConfigAttribute> attributes = null;
  /**
   * Lazily filled cache of the default-locale sort; never reset once set.
   */
  private List<IConfigAttribute> sortedAttributes = null;
  private ConfigManager manager;
  private String path;
  private IConfigurableChecker configurableChecker = null;
  /**
   * Stays false while a declared checker cannot be created, so creation is retried on every custom
   * check.
   */
  private boolean checkerInitialized = false;
  private Properties classProperties;


  public ConfigClass(String name, ConfigPlugin plugin, Properties props,
      ConfigClass parent) throws InitialConfigException
  {
    try
    {
      this.classProperties = props;
      this.path = plugin.getUri().getPath();
      this.manager = plugin.getConfigManager();
      // The class URI is the plugin path plus "/" plus the name, e.g. plugin path "/p" and name
      // "Foo" give "/p/Foo".
      this.uri = new ConfigUri(path + "/" + name,
          IConfigClass.CONFIGCLASS);
      Properties classInfoProps = (Properties)props.get("##_classinfo_##");
      this.classinfo = new ConfigAttributeClassinfo("classinfo", classInfoProps, this);
      // The file name and the declared class name must agree, since getName reads the name from
      // classinfo.
      if (!name.equals(classinfo.getClassName()))
      {
        throw new InitialConfigException("ConfigClass file name [" + name
            + "] not equals with attribute [" + classinfo.getClassName()
            + "] name");
      }
      // Needs classinfo already set because getName reads from it; e.g. base path "/p" and name
      // "Foo" give "/p/bundles/classes/Foo".
      this.bundleUri = new ConfigUri(uri.getBase().getPath()
          + ConfigClass.CLASS_BUNDLE_PATH + getName());
      // Must run before initLocalAttributes: it creates the attributes map and fills it with
      // inherited entries that local definitions then merge into.
      initParent(parent);
      initLocalAttributes(props);

      // Looked up after the local attributes are loaded, so a locally defined id attribute is
      // found.
      ConfigAttribute attributeId = (ConfigAttribute)getId();
      if (attributeId == null)
      {
        throw new InitialConfigException("Cannot construct configclass <"
            + getName() + "> without an attribute Id");
      }
      String type = attributeId.getTypeAsString();
      // Only string, int, long and float ids are accepted, compared case-insensitively.
      if (!type.equalsIgnoreCase("string") && !type.equalsIgnoreCase("int")
          && !type.equalsIgnoreCase("long")
          && !type.equalsIgnoreCase("float"))
      {
        throw new InitialConfigException("Cannot construct configclass <"
            + getName() + "> with invalid id type <" + type + ">");
      }
      // The id attribute is always made mandatory, whatever its definition says.
      attributeId.forceMandatory();

    }
    catch (InitialConfigException e)
    {
      // Rethrown unchanged so that an InitialConfigException is not wrapped a second time by the
      // generic handler below.
      throw e;
    }
    catch (Exception e)
    {
      // Falls back to the path and name when the failure happened before uri was assigned.
      String message = "Cannot construct ConfigClass ["
          + ((uri == null) ? (path + "/" + name) : uri.toString()) + "]";
      throw new InitialConfigException(message, e);
    }
  }


  private void initParent(ConfigClass parent)
  {
    this.attributes = new HashMap<String,IConfigAttribute>();
    if (parent == null)
    {
      return;// no parent
    }
    // update parent and inherit parent attributes
    this.parent = parent;
    // Copies the parent's attribute objects by reference; local definitions with the same key
    // replace them later.
    attributes.putAll(parent.getAttributesAsMap());
    // init classinfo attributes, override parent atributes not set in
    // classinfo
    ConfigAttributeClassinfo cInfo = (ConfigAttributeClassinfo)classinfo;
    // Only these info tokens are inherited; any token set in the local classinfo keeps its own
    // value.
    IConfigClass.InfoToken[] tokens = { 
        IConfigClass.InfoToken.ID,
        IConfigClass.InfoToken.CONFIGURABLE,
        IConfigClass.InfoToken.CHECKER,
        IConfigClass.InfoToken.PROVIDER,
        IConfigClass.InfoToken.HOT_RELOAD,
        IConfigClass.InfoToken.HOT_UNLOAD,
        IConfigClass.InfoToken.HOT_LOAD,
        IConfigClass.InfoToken.MONITORED,
        IConfigClass.InfoToken.ADVANCED };
    for (IConfigClass.InfoToken token : tokens)
    {
      if (getInfo(token) == null)
      {
        String parentInfo = parent.getInfo(token);
        if (parentInfo != null)
        {
          // Writes straight into the classinfo's backing properties, so later getInfo calls on
          // this class see the parent value.
          cInfo.attribute.setProperty(token.getValue(), parentInfo);
        }
      }
    }
  }


  private void initLocalAttributes(Properties classProperties)
      throws InitialConfigException
  {
    for (Object keyObj : classProperties.keySet())
    {
      Object value = classProperties.get(keyObj);
      Properties atribute;
      // Only nested Properties entries define attributes; plain string entries at class level are
      // skipped.
      if (value instanceof Properties)
      {
        atribute = (Properties)value;
      }
      else
      {
        continue;
      }
      String key = (String)keyObj;
      // The classinfo entry is also a Properties value but is handled in the constructor, not as
      // an attribute.
      if (key.equals("##_classinfo_##"))
      {
        continue;
      }
      // merge the inherited attribute properties with the local ones
      if (attributes.containsKey(key))
      {
        if (LOC.bePath())
        {
          LOC.pathT("ConfigClass [" + this + "] will override attribute ["
              + key + "] inherited form parent [" + parent + "]");
        }
        // Parent info entries form the base and local entries are copied over them, so a subclass
        // only needs to list what it changes.
        Properties merged = new Properties();
        merged.putAll(attributes.get(key).getAllInfos());
        merged.putAll(atribute);
        atribute = merged;
      }

      // The type is read after merging, so a subclass may omit the type and keep the parent's.
      String type = atribute
          .getProperty(IConfigAttribute.InfoToken.TYPE.getValue());
      if (type.equalsIgnoreCase("class"))
      {
        attributes.put(key, new ConfigAttributeClass(key, atribute, this));
      }
      else if (type.equalsIgnoreCase("enum"))
      {
        attributes.put(key, new ConfigAttributeEnum(key, atribute, this));
      }
      else if (type.equalsIgnoreCase("string"))
      {
        attributes.put(key, new ConfigAttributeString(key, atribute, this));
      }
      else if (type.equalsIgnoreCase("int"))
      {
        attributes.put(key, new ConfigAttributeInt(key, atribute, this));
      }
      else if (type.equalsIgnoreCase("long"))
      {
        attributes.put(key, new ConfigAttributeLong(key, atribute, this));
      }
      else if (type.equalsIgnoreCase("float"))
      {
        attributes.put(key, new ConfigAttributeFloat(key, atribute, this));
      }
      else if (type.equalsIgnoreCase("boolean"))
      {
        attributes.put(key, new ConfigAttributeBoolean(key, atribute, this));
      }
      else if (type.equalsIgnoreCase("ref"))
      {
        attributes.put(key, new ConfigAttributeRef(key, atribute, this));
      }
      else if (type.equalsIgnoreCase("list"))
      {
        attributes.put(key, new ConfigAttributeList(key, atribute, this));
      }
      else if (type.equalsIgnoreCase("configuri"))
      {
        attributes.put(key, new ConfigAttributeConfiguri(key, atribute, this));
      }
      else
      {
        // Any type outside the listed names aborts construction of the whole class.
        throw new InitialConfigException("Unknown attribute type [" + type
            + "] for ConfigClass [" + uri.toString() + "]");
      }

    }
  }


  public Properties getClassProperties()
  {
    return classProperties;
  }


  public String getName()
  {
    return classinfo.getClassName();
  }


  public IConfigUri getUri()
  {
    return uri;
  }


  public IConfigUriResolver getResolver()
  {
    return manager.getUriResolver();
  }


  public IConfigAttribute getId()
  {
    // Without an explicit id attribute, the attribute named by the NAME token's value is the id.
    String idAttribName = (classinfo.getAttributeId() == null) 
    ? IConfigAttribute.InfoToken.NAME.getValue() 
    : classinfo.getAttributeId();
    return getAttribute(idAttribName);
  }


  public IConfigClass getParent()
  {
    return parent;
  }


  public IConfigAttribute[] getAttributes()
  {
    // Order follows the hash map and is not stable; use the sorted variants for display order.
    return attributes.values().toArray(new IConfigAttribute[attributes.size()]);
  }


  public Map<String,IConfigAttribute> getAttributesAsMap()
  {
    // A read-only view that tracks the live map, used by subclasses in initParent.
    return Collections.unmodifiableMap(attributes);
  }


  public IConfigAttribute[] getSortedAttributes()
  {
    List<IConfigAttribute> sortedAttributesList = getSortedAttributesAsList();
    return sortedAttributesList.toArray(new IConfigAttribute[sortedAttributesList.size()]);
  }


  public List<IConfigAttribute> getSortedAttributesAsList()
  {
    final String METHOD = "getSortedAttributesAsList";
    LOC.entering(METHOD);
    if (this.sortedAttributes == null)
    {
      try
      {
        // Sorting with a null locale gives the default order that is cached here.
        List<IConfigAttribute> attribs = ConfigAttributeSorter.sortAttributes(this, null);
        this.sortedAttributes = Collections.unmodifiableList(attribs);
      }
      catch (ConfigException e)
      {
        LOC.traceThrowableT(Severity.ERROR, "Error sorting attributes of [" +
            this + "]", e);
        // error sorting
        List<IConfigAttribute> attribs = new ArrayList<IConfigAttribute>(attributes.values());
        this.sortedAttributes = Collections.unmodifiableList(attribs);
      }
    }
    LOC.exiting(METHOD, this.sortedAttributes);
    return this.sortedAttributes;
  }


  public List<IConfigAttribute> getSortedAttributesAsList(Locale locale)
  {
    final String METHOD = "getSortedAttributesAsList";
    LOC.entering(METHOD, new Object[] { locale });
    List<IConfigAttribute> result;
    if (locale == null)
    {
      result = getSortedAttributesAsList();
    }
    else
    {
      // Locale-specific sorts are recomputed on each call and never cached.
      try
      {
        List<IConfigAttribute> attribs = ConfigAttributeSorter
            .sortAttributes(this, locale);
        result = Collections.unmodifiableList(attribs);
      }
      catch (ConfigException e)
      {
        LOC.traceThrowableT(Severity.ERROR, "Error sorting attributes of ["
            + this + "] for Locale [" + locale + "]", e);
        // error sorting
        result = getSortedAttributesAsList();
      }
    }
    LOC.exiting(METHOD, result);
    return result;
  }


  public IConfigAttribute getAttribute(String name)
  {
    String subLoc = "getAttribute";
    LOC.entering(subLoc);
    IConfigAttribute attribute = attributes.get(name);
    if (attribute == null)
    {
      // The classinfo is reachable under this reserved name, but only when no real attribute has
      // that key.
      if ("***classinfo".equals(name))
      {
        attribute = classinfo;
      }
    }
    LOC.exiting(subLoc, attribute);
    return attribute;
  }


  public boolean isAbstract()
  {
    return classinfo.isAbstract();
  }


  public boolean isHotReloadable()
  {
    return classinfo.isHotReloadable();
  }


  public boolean isHotUnloadable()
  {
    return classinfo.isHotUnloadable();
  }


  public boolean isHotLoadable()
  {
    return classinfo.isHotLoadable();
  }


  public boolean isSingleton()
  {
    return classinfo.isSingleton();
  }


  public boolean isShareable()
  {
    return classinfo.isShareable();
  }


  public boolean isAdvanced()
  {
    return classinfo.isAdvanced();
  }
  
  
  public boolean isMonitored()
  {
    return classinfo.isMonitored();
  }


  /**
   * A class counts as a subclass of itself; otherwise the parent chain is walked by name until it
   * ends.
   */
  public boolean isSubClassOf(String configclassname)
  {
    if (getName().equals(configclassname))
    {
      return true;
    }
    if (parent == null)
    {
      return false;
    }
    return parent.isSubClassOf(configclassname);
  }


  public String getInfo(IConfigClass.InfoToken name)
  {
    // Maps the class token onto the attribute token with the same string value, because classinfo
    // stores its entries as attribute info.
    return classinfo.getInfo(IConfigAttribute.InfoToken.get(name.getValue()));
  }


  public IMutableConfigurable newInstance(Map properties)
      throws InvalidEntryException, InternalConfigException,
      InvalidCheckConfigException
  {
    return newInstance(properties, null, null);
  }


  public IMutableConfigurable newInstance(Map properties, String owner)
      throws InvalidEntryException, InternalConfigException,
      InvalidCheckConfigException
  {
    return newInstance(properties, owner, null);
  }


  public IMutableConfigurable newInstance(Map properties, String owner,
      String restrictedAccess) throws InvalidEntryException,
      InternalConfigException, InvalidCheckConfigException
  {
    final String subLoc = "newInstance";
    LOC.entering(subLoc, new Object[] { properties, owner, restrictedAccess });
    // Abstract classes are rejected before any properties are built.
    if (isAbstract())
    {
      throw new InvalidEntryException(
          "Cannot create a new instance of the abstract class ["
              + uri.toString() + "]");
    }
    try
    {
      Properties configurableProps = constructInitialProperties(properties);
      // Looks up the owning plugin again through the manager by the stored path.
      ConfigPlugin plugin = (ConfigPlugin)manager.getConfigPlugin(path);
      IMutableConfigurable result = new Configurable(
          configurableProps, plugin, this);
      result.setOwner(owner);
      result.setRestrictedAccess(restrictedAccess);
      LOC.exiting(subLoc, result);
      return result;
    }
    catch (ConfigException e)
    {
      if (LOC.bePath())
      {
        LOC.traceThrowableT(Severity.PATH,
            "Cannot construct IMutableConfigurable", e);
      }
      // Construction errors reach callers as InternalConfigException.
      throw new InternalConfigException(e);
    }
  }


  public void check(IConfigurable configurable) throws InvalidCheckConfigException
  {
    check(configurable, false);
  }


  public void check(IConfigurable configurable, boolean checkWarnings)
      throws InvalidCheckConfigException
  {
    // Per-attribute checks run first; a failure there throws before the custom checker is
    // consulted.
    checkDefault(configurable);
    checkCustom(configurable, checkWarnings);
  }


  public void checkDefault(IConfigurable configurable)
      throws InvalidCheckConfigException
  {
    // The configurable's own class, or one of its ancestors, must have this class's name.
    if (!configurable.getConfigClass().isSubClassOf(getName()))
    {
      throw new InvalidCheckConfigException("Configurable ["
          + configurable.toString() + "] is not an instance of [" + getName() + "]");
    }
    ArrayList<Exception> innerExceptions = new ArrayList<Exception>();
    String invalidProperties = "";
    // Every attribute is checked even after a failure, so one exception reports all invalid names,
    // e.g. "port;host;".
    for (IConfigAttribute attribute : attributes.values())
    {
      try
      {
        attribute.check(configurable);
      }
      catch (InvalidCheckConfigException e)
      {
        invalidProperties += (attribute.getName() + ";");
        innerExceptions.add(e);
      }
    }

    if (innerExceptions.size() > 0)
    {
      throw new InvalidCheckConfigException(
          ".check_properties_invalid", "invalid properties" + " in configurable ["
              + configurable.getUri().toString() + "] : " + invalidProperties,
          new Object[] { getUri(), this, configurable.getUri(), configurable,
              invalidProperties ,getName(),configurable.getIdValue()}, innerExceptions.toArray(new Exception[innerExceptions.size()]));
    }
  }


  public void checkCustom(IConfigurable configurable)
      throws InvalidCheckConfigException
  {
    checkCustom(configurable, false);
  }


  public void checkCustom(IConfigurable configurable, boolean checkWarnings)
      throws InvalidCheckConfigException
  {
    final String METHOD = "checkCustom";
    LOC.entering(METHOD, new Object[]
    { configurable, Boolean.valueOf(checkWarnings) });
    // The checker and provider names come from classinfo, possibly inherited from the parent.
    if (!checkerInitialized)
    {
      String provider = getInfo(IConfigClass.InfoToken.PROVIDER);
      String checker = getInfo(IConfigClass.InfoToken.CHECKER);
      if (checker != null)
      {
        configurableChecker = (IConfigurableChecker) Configuration
            .createConfigResource(checker, provider);
        if (configurableChecker != null)
        {
          checkerInitialized = true;
        }
      }
      else
      {
        // No checker declared: marked initialized so the lookup is skipped from now on.
        checkerInitialized = true;
      }
    }
    if (configurableChecker != null)
    {
      try
      {
        configurableChecker.check(configurable);
      }
      catch (WarningCheckConfigException e)
      {
        // Warnings are always traced but only rethrown when checkWarnings is true; otherwise the
        // check passes.
        if (LOC.bePath())
        {
          LOC.pathT(METHOD, e.getMessage());
        }
        if (checkWarnings)
        {
          // Points message bundle lookup at the checker's class loader so the checker's own
          // bundles are found.
          e.setClassLoaderForBundles(configurableChecker.getClass()
              .getClassLoader());
          LOC.throwing(METHOD, e);
          throw e;
        }
      }
      catch (InvalidCheckConfigException e)
      {
        if (LOC.bePath())
        {
          LOC.pathT(METHOD, e.getMessage());
        }
        e.setClassLoaderForBundles(configurableChecker.getClass()
            .getClassLoader());
        LOC.throwing(METHOD, e);
        throw e;
      }
    }
    LOC.exiting(METHOD);
  }


  public boolean isObsolete()
  {
    return false;
  }

  
  public String getText(ITextProvider.TextToken token, Locale locale)
  {
    final String METHOD = "getText";
    if (LOC.bePath())
    {
      LOC.entering(METHOD, new Object[]
      { token, locale });
    }
    // Reads the entry named by the token from this class's bundle path for the given locale.
    String result = manager.getPersistentStorage().getBundleProperties(bundleUri.getPath(),
        token.getValue(), locale);
    // Only tokens marked inherited fall back to the parent, recursively up the chain.
    if ((result == null) && token.isInherited() && parent != null)
    {
      result = parent.getText(token, locale);
    }
    LOC.exiting(METHOD, result);
    return result;
  }


  public String toString()
  {
    return (uri == null) ? "undefinedConfigClass" : ("configclass_" + uri.toString());
  }


  Properties constructInitialProperties(Map<String,String> properties)
  {
    String subLoc = "constructInitialProperties";
    Properties result = new Properties();
    if (properties != null)
    {
      for (String key : properties.keySet())
      {
        IConfigAttribute attribute = getAttribute(key);
        // Properties with no matching attribute are still copied into the result and only traced.
        if ((attribute == null) && LOC.bePath())
        {
          LOC.pathT(subLoc, "Instance ["
              + properties.get(getId().getName()) + "] of [" + toString()
              + "] has no attribute corresponding to its property [" + key
              + " = " + properties.get(key) + "] property is kept!");
        }
        String value = properties.get(key);
        if (value == null)
        {
          // A Properties object cannot hold null values, so a null input value is stored as this
          // marker string.
          value = "##_null_##";
        }
        result.setProperty(key, value);
      }
    }
    // Fills defaults only for attributes the caller did not supply; e.g. a mandatory string
    // attribute left out gets "undefined".
    IConfigAttribute[] attributes = getAttributes();
    for (int i = 0; i < attributes.length; i++)
    {
      String attribName = attributes[i].getName();
      if (!result.containsKey(attribName))
      {// this attribute has not been set in
        // properties
        String defaultVal = attributes[i].getDefault();
        // Attributes whose default is null are left unset.
        if (defaultVal != null)
        {
          result.setProperty(attribName, defaultVal);
          if (LOC.bePath())
          {
            LOC
                .pathT("Set default value for unspecified initial property ["
                    + attribName + "]");
          }
        }
      }
    }
    LOC.exiting(subLoc, result);
    return result;
  }


  public ConfigManager getManager()
  {
    return manager;
  }

}
