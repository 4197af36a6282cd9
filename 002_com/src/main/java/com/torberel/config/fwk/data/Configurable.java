/*
 * Holds one configuration entry of a config class as string properties loaded from a Properties
 * map. It keeps the resolved values (placeholders substituted, encrypted values decrypted)
 * alongside the raw placeholder text, so both can be read back and written out again. Setters
 * first pass checkModify, which consults the owning plugin and the lock helper, and they silently
 * drop the change when the caller does not hold the lock on the entry's URI path. Bulk updates are
 * applied to a copy built by doClone, validated through the config class, and only then swapped
 * in. The class also records validation state, maps ids to file names in the plugin's alias map,
 * walks references to other entries and tracks URIs of entries that reference it.
 */
package com.torberel.config.fwk.data;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.config.fwk.AlreadyExistLockConfigException;
import com.torberel.config.fwk.CannotAccessConfigException;
import com.torberel.config.fwk.ConfigException;
import com.torberel.config.fwk.ConfigTypeException;
import com.torberel.config.fwk.ConfigUri;
import com.torberel.config.fwk.ConfigurableRef;
import com.torberel.config.fwk.DependentLockConfigException;
import com.torberel.config.fwk.IConfigAttribute;
import com.torberel.config.fwk.IConfigClass;
import com.torberel.config.fwk.IConfigClientContext;
import com.torberel.config.fwk.IConfigPlugin;
import com.torberel.config.fwk.IConfigProperty;
import com.torberel.config.fwk.IConfigUri;
import com.torberel.config.fwk.IConfigUriResolver;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.config.fwk.IMutableConfigProperty;
import com.torberel.config.fwk.IMutableConfigurable;
import com.torberel.config.fwk.IReferable;
import com.torberel.config.fwk.InitialConfigException;
import com.torberel.config.fwk.InvalidCheckConfigException;
import com.torberel.config.fwk.InvalidConfigUriFormat;
import com.torberel.config.fwk.InvalidEntryException;
import com.torberel.config.fwk.InvalidLockException;
import com.torberel.config.fwk.LockConfigException;
import com.torberel.config.fwk.WarningCheckConfigException;
import com.torberel.config.fwk.meta.ConfigAttribute;
import com.torberel.config.fwk.meta.ConfigClass;
import com.torberel.config.fwk.util.ConfigUtil;
import com.torberel.portal.prt.service.config.ConfigService;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Instances compare by identity because equals and hashCode are not overridden, so the HashSets
 * used in traversal and getMutableProperties work by reference.
 */
public class Configurable 
  implements IMutableConfigurable, IReferable
{
  private static final Location loc = Location.getLocation(Configurable.class);
  /**
   * setRestrictedAccess uses matches(), so the whole string must fit one alternative. For example
   * "Write", "Delete" and "Write , Delete" pass, while "Read" fails.
   */
  private static Pattern pattern = Pattern.compile("\\s*Write|Delete|Write\\s*,\\s*Delete|Delete\\s*,\\s*Write\\s*");
  /**
   * Monitor held by initialize, doClone and clone while they read or rebuild the property maps.
   */
  private final Object lock = new Object();
  /**
   * Supplies the base URI path, the alias map from id values to names, the resolver, the context
   * and the lookup used by checkModify.
   */
  private ConfigPlugin plugin;

  private ConfigClass configClass;

  /**
   * Built once in the constructor as the plugin path + "/" + name; its path is also the key for
   * every lock operation.
   */
  private IConfigUri uri;

  /**
   * Copy of the constructor's Properties taken before the "#_" metadata keys are removed, so it
   * still holds those keys and the trimmed id.
   */
  private Properties basicData;

  private String owner;

  private String version;

  /**
   * Both flags are parsed from "#_restrictedAccess" by substring search; getRestrictedAccess
   * rebuilds the string from them.
   */
  private boolean writeRestricted;

  private boolean deleteRestricted;

  /**
   * One ConfigProperty per key of data, created in initProperties and rebuilt in clone; initialize
   * and setProperties never add entries here.
   */
  private HashMap<String, IMutableConfigProperty> configProperties;

  /**
   * Resolved values keyed by property name, with the "##_null_##" marker turned into a real null.
   * Key presence matters: both setters reject names that are not already present.
   */
  private HashMap<String, String> data;

  /**
   * Raw text for a property, kept only when placeholder substitution actually changed it, e.g.
   * "$(sys.global.dir)/logs" is stored here while data holds the substituted path. An unresolvable
   * placeholder leaves no entry.
   */
  private HashMap<String, String> rowData;

  /**
   * NOT_CHECKED until checkWithWarning runs, then valid, warning or invalid.
   */
  private int checkState = NOT_CHECKED;

  /**
   * Exception from the last failing check, or null after a clean one; it may be the warning
   * subtype.
   */
  private InvalidCheckConfigException checkException = null;
  /**
   * URIs of configurables that reference this one, maintained by callers through add/remove. It is
   * null for instances built with the no-arg constructor, including copies made by clone.
   */
  private HashSet<String> referencingConfigUris;
  /**
   * File name under which the entry was loaded. It may differ from the id value, in which case the
   * plugin's alias map links the id to the name.
   */
  private String name;

  /**
   * Leaves every field unset; clone fills them in directly.
   */
  public Configurable()
  {
    this.referencingConfigUris = null;
  }

  /**
   * Uses the id property's own value as the name, so name and id match and no alias is registered.
   * A missing id passes null and fails with InitialConfigException.
   */
  public Configurable(Properties data, ConfigPlugin plugin, ConfigClass configClass)
    throws ConfigException
  {
    this(data.getProperty(configClass.getId().getName()), data, plugin, configClass);
  }

  /**
   * Validates and trims the id, registers an alias when name and id differ, derives the URI,
   * extracts "#_" metadata and then fills the maps via initProperties. The given Properties is
   * modified in place: the trimmed id is written back and the metadata keys are removed.
   */
  public Configurable(String name, Properties data, ConfigPlugin plugin, ConfigClass configClass)
    throws ConfigException
  {
    String subLoc = "Configurable.<init>";
    if (name == null) {
      throw new InitialConfigException("Parameter name cannot be <null>");
    }
    name = name.trim();

    loc.entering("Configurable.<init>", new Object[] { name, data, plugin, configClass });

    this.name = name;

    this.referencingConfigUris = null;
    String idValue = data.getProperty(configClass.getId().getName());
    // An id that is missing or blank after trimming is rejected; the message names the file only
    // when the name is non-empty.
    if ((idValue == null) || (idValue.trim().equals("")))
    {
      if (name.equals("")) {
        throw new InitialConfigException("Configurable has invalid value for property " + configClass.getId().getName());
      }

      throw new InitialConfigException("Configurable file name " + name + " has invalid value for property " + configClass.getId().getName());
    }

    idValue = idValue.trim();

    // Writes the trimmed id back only when trimming shortened it, e.g. " app1 " becomes "app1", so
    // basicData and initProperties see the trimmed form.
    if (idValue.length() < data.getProperty(configClass.getId().getName()).length()) {
      data.setProperty(configClass.getId().getName(), idValue);
    }

    // Example: file name "app1" with id "app1Alias" puts "app1Alias" -> "app1" into the plugin
    // alias map and logs a warning; the stack trace is built only when path tracing is on.
    if (!name.equals(idValue))
    {
      plugin.getAliasesToNamesMap().put(idValue, name);
      String messge = "Configurable file name " + name + " not equals with attribute " + configClass.getId().getName() + " value " + idValue;

      loc.warningT(messge);

      if (loc.bePath())
      {
        loc.traceThrowableT(Severity.PATH, "Configurable.<init>", messge, new Exception());
      }
    }

    this.plugin = plugin;
    this.configClass = configClass;

    this.uri = new ConfigUri(plugin.getUri().getPath() + "/" + name, IConfigurable.CONFIGURABLE);

    // Cloned before the removals below so basicData keeps the metadata keys.
    this.basicData = ((Properties)data.clone());

    // Removing the "#_" keys keeps initProperties from turning them into properties; owner and
    // version may end up null.
    data.remove("#_configclass");
    this.owner = ((String)data.remove("#_owner"));
    this.version = ((String)data.remove("#_version"));

    String restrictedAccess = (String)data.remove("#_restrictedAccess");

    if (loc.bePath()) {
      loc.pathT("Configurable " + this + " has owner [" + this.owner + "], version [" + this.version + "]" + ", restricted access [" + restrictedAccess + "]");
    }

    // Substring checks without format validation, so any value containing "Write" sets the flag;
    // null means unrestricted.
    this.writeRestricted = (restrictedAccess == null ? false : restrictedAccess.indexOf("Write") != -1);
    this.deleteRestricted = (restrictedAccess == null ? false : restrictedAccess.indexOf("Delete") != -1);

    this.referencingConfigUris = new HashSet();

    initProperties(data);
  }

  /**
   * Works in three passes. It copies every entry into data with marker and placeholder handling,
   * then adjusts attribute-backed values (decrypt, force constants, apply defaults), then creates
   * a ConfigProperty for every key now in data, including the id and keys without an attribute.
   */
  private void initProperties(Properties props)
    throws InvalidConfigUriFormat
  {
    this.configProperties = new HashMap();
    this.data = new HashMap();
    this.rowData = new HashMap();

    for (Object key : props.keySet())
    {
      String name = (String)key;

      String value = props.getProperty(name);

      // A stored "##_null_##" becomes a real null here, and doClone writes nulls back the same
      // way.
      if (value.equals("##_null_##")) {
        value = null;
      } else if (value.indexOf("$(") != -1) {
        String substitutedVal = replacePlaceholders(value);
        if (!substitutedVal.equals(value)) {
          this.rowData.put(name, value);
          value = substitutedVal;
        }
      }
      this.data.put(name, value);
    }

    IConfigAttribute[] attributes = this.configClass.getAttributes();

    for (IConfigAttribute attrib : attributes)
    {
      // The id was already validated and trimmed in the constructor and gets no decryption,
      // constant or default handling.
      if (attrib.isId()) {
        continue;
      }
      String name = attrib.getName();
      String orgVal = this.data.get(name);

      // Values without the encryption marker are kept as they are.
      if ((orgVal != null) && (attrib.isEncrypted()))
      {
        if (ConfigUtil.isEncrypted(orgVal)) {
          orgVal = ConfigUtil.decrypt(attrib, orgVal);
        }
        this.data.put(name, orgVal);
      }

      // Constant attributes ignore the stored value and take the declared default. A differing
      // stored value is logged and its raw placeholder entry dropped.
      if (((ConfigAttribute)attrib).isConstant())
      {
        String attribValue = attrib.getDefault();

        if ((orgVal != null) && (!orgVal.equals(attribValue)))
        {
          loc.warningT("Replace value [" + orgVal + "] with constant [" + attribValue + "] in configurable [" + this + "]");

          this.rowData.remove(name);
        }
        this.data.put(name, attribValue);
      }
      else
      {
        // A default is applied when the key is absent, or when a mandatory attribute holds null.
        // For example, a mandatory property stored as "##_null_##" receives its default, while a
        // non-mandatory null is kept. Defaults go through the same placeholder substitution.
        if ((!this.data.containsKey(name)) || ((attrib.isMandatory()) && 
          (this.data.get(name) == null)))
        {
          String attribValue = attrib.getDefault();
          if ((attribValue != null) && (attribValue.indexOf("$(") != -1)) {
            String attribSubstitutedValue = replacePlaceholders(attribValue);
            if (!attribSubstitutedValue.equals(attribValue)) {
              this.rowData.put(name, attribValue);
              attribValue = attribSubstitutedValue;
            }
          }
          this.data.put(name, attribValue);
        }
      }
    }

     // Iterates the field data, not the props parameter, so defaults added above also get property
     // objects.
     for (String name : data.keySet())
    {
      this.configProperties.put(name, new ConfigProperty(this, name));
    }
  }

  /**
   * Overlays values from props onto data under the lock, skipping "#_" keys and constant
   * attributes and decrypting encrypted ones. Keys without an attribute are kept and logged.
   * Unlike the setters, it calls no checkModify, runs no check and creates no ConfigProperty for
   * new keys.
   */
  public void initialize(Properties props)
  {
    String subloc = "initialize";

    loc.entering("initialize", new Object[] { props });

    synchronized (this.lock) {
      for (Object key : props.keySet())
      {
        String name = (String)key;

        String value = props.getProperty(name);

        if (name.startsWith("#_"))
        {
          continue;
        }

        ConfigAttribute attrib = (ConfigAttribute)this.configClass.getAttribute(name);

        if (attrib != null)
        {
          if (attrib.isConstant()) {
            continue;
          }

          if ((attrib.isEncrypted()) && (ConfigUtil.isEncrypted(value)))
          {
            value = ConfigUtil.decrypt(attrib, value);
          }
        }
        else
        {
          if (loc.bePath()) {
            loc.pathT("initialize", "Configurable [" + this + "] has no attribute corresponding to its property [" + name + " = " + props.getProperty(name) + "] property is kept!");
          }

        }

        // The old raw entry is cleared first so a plain value replaces an earlier placeholder; it
        // is put back only when substitution of the new value changes it.
        this.rowData.remove(name);
        if (value.equals("##_null_##")) {
          value = null;
        } else if (value.indexOf("$(") != -1) {
          String substitutedVal = replacePlaceholders(value);
          if (!substitutedVal.equals(value)) {
            this.rowData.put(name, value);
            value = substitutedVal;
          }
        }
        this.data.put(name, value);
      }
    }

    loc.exiting("initialize");
  }

  /**
   * Rebuilds the string from the two flags in a fixed order, so "Delete,Write" read in comes back
   * as "Write,Delete". Returns null when neither flag is set.
   */
  public String getRestrictedAccess()
  {
    String subLoc = "getRestrictedAccess";

    loc.entering("getRestrictedAccess");

    String result = null;

    if ((this.writeRestricted) && (this.deleteRestricted)) {
      result = "Write,Delete";
    } else if (this.writeRestricted) {
      result = "Write";
    } else if (this.deleteRestricted) {
      result = "Delete";
    }

    loc.exiting("getRestrictedAccess", result);

    return result;
  }

  /**
   * A null or empty string clears both flags; otherwise the whole string must match pattern or
   * ConfigException is thrown. When checkModify denies the change, the call returns without change
   * or error.
   */
  public void setRestrictedAccess(String restrictedAccess)
    throws ConfigException
  {
    String subLoc = "setRestrictedAccess";

    loc.entering("setRestrictedAccess", new Object[] { restrictedAccess });

    if (!checkModify("setRestrictedAccess")) {
      return;
    }

    if ((restrictedAccess == null) || (restrictedAccess.equals("")))
    {
      this.writeRestricted = false;
      this.deleteRestricted = false;
    }
    else
    {
      if (!pattern.matcher(restrictedAccess).matches()) {
        throw new ConfigException("Unable to retrieve an array of Access rights from a simple String [" + restrictedAccess + "]. Invalid format");
      }

      this.writeRestricted = (restrictedAccess.indexOf("Write") != -1);
      this.deleteRestricted = (restrictedAccess.indexOf("Delete") != -1);
    }

    loc.exiting("setRestrictedAccess");
  }

  public boolean isWriteRestricted()
  {
    return this.writeRestricted;
  }

  /**
   * Returns silently without changing the flag when checkModify denies the change;
   * setDeleteRestricted and setOwner behave the same way.
   */
  public void setWriteRestricted(boolean restricted)
  {
    String subLoc = "setWriteRestricted";

    loc.entering("setWriteRestricted", new Object[] { Boolean.valueOf(restricted) });

    if (!checkModify("setWriteRestricted")) {
      return;
    }

    this.writeRestricted = restricted;

    loc.exiting("setWriteRestricted");
  }

  public boolean isDeleteRestricted()
  {
    return this.deleteRestricted;
  }

  public void setDeleteRestricted(boolean restricted)
  {
    String subLoc = "setDeleteRestricted";

    loc.entering("setDeleteRestricted", new Object[] { Boolean.valueOf(restricted) });

    if (!checkModify("setDeleteRestricted")) {
      return;
    }

    this.deleteRestricted = restricted;

    loc.exiting("setDeleteRestricted");
  }

  public IConfigUri getUri()
  {
    return this.uri;
  }

  public String getIdName()
  {
    return this.configClass.getId().getName();
  }

  public String getIdValue()
  {
    return this.data.get(getIdName());
  }

  /**
   * Returns a new array of the keys minus the id name, in hash iteration order.
   */
  public String[] getPropertyNames()
  {
    HashSet set = new HashSet(this.data.size());
    set.addAll(this.data.keySet());
    set.remove(getIdName());
    return (String[])set.toArray(new String[set.size()]);
  }

  /**
   * True only for properties whose raw text was recorded because a placeholder substitution
   * changed it.
   */
  public boolean isPropertyValueResolved(String name)
  {
    return this.rowData.keySet().contains(name);
  }

  /**
   * Returns a new map of resolved values, so changing it does not affect this configurable.
   */
  public Map<String, String> getProperties(boolean includeId)
  {
    Map result = new HashMap();
    result.putAll(this.data);

    if (!includeId) {
      result.remove(getIdName());
    }
    return result;
  }

  /**
   * Starts from the resolved values and overwrites them with raw placeholder text, but only for
   * names already in the result. An excluded id therefore stays out.
   */
  public Map<String, String> getRawProperties(boolean includeId)
  {
    Map result = getProperties(includeId);

    for (String row : this.rowData.keySet()) {
      if (result.containsKey(row)) {
        result.put(row, this.rowData.get(row));
      }
    }

    return result;
  }

  public Map<String, String> getPlaceholderProperties()
  {
    Map result = new HashMap();
    result.putAll(this.rowData);

    return result;
  }

  public String getPropertyValue(String name)
  {
    return this.data.get(name);
  }

  /**
   * Returns the raw placeholder text if one was recorded, otherwise the resolved value.
   */
  public String getRawPropertyValue(String name)
  {
    if (this.rowData.containsKey(name)) {
      return this.rowData.get(name);
    }
    return this.data.get(name);
  }

  /**
   * Conversion is delegated to the attribute. Returns null both when the attribute is unknown and
   * when conversion fails, logging either case.
   */
  public Object getPropertyValueAsObject(String name)
  {
    Object result = null;
    try {
      IConfigAttribute attribute = this.configClass.getAttribute(name);
      if (attribute != null) {
        result = attribute.getValueAsObject(this);
      } else {
        loc.warningT("The atribute with name [" + name + "] is not found in config class: [" + this.configClass + "]");
      }

    }
    catch (ConfigTypeException e)
    {
      loc.traceThrowableT(Severity.ERROR, "An error occured while trying to get the value of attribute with name [" + name + "] config class [" + this.configClass + "]", e);
    }

    return result;
  }

  public IConfigClass getConfigClass()
  {
    return this.configClass;
  }

  /**
   * Converts the object to its string form through the attribute and wraps conversion errors in
   * InvalidEntryException. Without an attribute, toString is used; either way the String overload
   * is called next.
   */
  public void setPropertyValue(String name, Object object)
    throws InvalidEntryException, InvalidCheckConfigException, InvalidLockException
  {
    String subLoc = "setPropertyValue";

    loc.entering("setPropertyValue", new Object[] { name, object });
    if (!checkModify("setPropertyValue")) {
      return;
    }

    IConfigAttribute attribute = this.configClass.getAttribute(name);

    String value = null;

    if (attribute != null) {
      try {
        value = attribute.getValueAsString(object);
      } catch (ConfigTypeException e) {
        throw new InvalidEntryException("Cannot set object property [" + name + "] for configurable [" + this + "]. Details: " + e.getMessage(), e);
      }
    }
    else
    {
      value = object == null ? null : object.toString();
    }

    setPropertyValue(name, value);

    loc.exiting("setPropertyValue");
  }

  /**
   * The name must already exist in data and must not be the id. The value is trimmed and checked
   * against its attribute when there is one, but no whole-configurable check runs. For example,
   * "$(sys.global.dir)/work" is stored resolved, with the raw form kept in rowData.
   */
  public void setPropertyValue(String name, String value)
    throws InvalidEntryException, InvalidCheckConfigException, InvalidLockException
  {
    String subLoc = "setPropertyValue(String, String)";

    loc.entering("setPropertyValue(String, String)", new Object[] { name, value });

    if (!checkModify("setPropertyValue(String, String)")) {
      return;
    }

    if (!this.data.containsKey(name)) {
      throw new InvalidEntryException("Cannot set property with the unknow name [" + name + "] on [" + this + "]");
    }

    if (getIdName().equals(name)) {
      throw new InvalidEntryException("Cannot set id on [" + this + "]");
    }

    if (value != null) {
      value = value.trim();
    }

    ConfigAttribute attribute = (ConfigAttribute)this.configClass.getAttribute(name);

    if (attribute != null)
      attribute.checkStringValue(value);
    else {
      loc.warningT("setPropertyValue(String, String)", "Cannot check value [" + value + "] for property [" + name + "] : [" + this.configClass + "] has no attribute for it!");
    }

    if ((value != null) && (value.indexOf("$(") != -1)) {
      String substitutedVal = replacePlaceholders(value);
      if (!substitutedVal.equals(value)) {
        this.rowData.put(name, value);
        value = substitutedVal;
      }
    } else {
      // A value without placeholders drops any earlier raw text, so getRawPropertyValue then
      // returns the new value.
      this.rowData.remove(name);
    }

    this.data.put(name, value);
  }

  public boolean isObsolete()
  {
    return false;
  }

  public String getOwner()
  {
    return this.owner;
  }

  public void setOwner(String owner)
  {
    String subLoc = "setOwner";

    loc.entering("setOwner", new Object[] { owner });

    if (!checkModify("setOwner")) {
      return;
    }

    this.owner = owner;

    loc.exiting("setOwner");
  }

  /**
   * Like checkWithWarning, but warnings are only traced, not thrown; invalid results still
   * propagate.
   */
  public void check()
    throws InvalidCheckConfigException
  {
    String subLoc = "check";

    loc.entering("check");
    try
    {
      checkWithWarning();
    } catch (WarningCheckConfigException e) {
      loc.traceThrowableT(Severity.WARNING, "WarningCheckConfigException", e);
    }

    loc.exiting("check");
  }

  /**
   * The state is set to valid first and overwritten only on failure. The warning exception is a
   * subtype of the invalid one, so its catch must come first to be reached. Both branches record
   * the exception and rethrow it.
   */
  public void checkWithWarning()
    throws InvalidCheckConfigException
  {
    String subLoc = "checkWithWarning";

    loc.entering("checkWithWarning");

    this.checkState = CHECKED_VALID;
    this.checkException = null;
    try {
      this.configClass.check(this, true);
    } catch (WarningCheckConfigException e) {
      loc.warningT("Configurable [" + this + "] has warnings. Details: " + e.getMessage());

      this.checkState = CHECKED_WARNING;
      this.checkException = e;
      throw e;
    } catch (InvalidCheckConfigException e) {
      loc.errorT("Configurable [" + this + "] not valid. Details: " + e.getMessage());

      this.checkState = CHECKED_INVALID;
      this.checkException = e;
      throw e;
    }

    loc.exiting("checkWithWarning");
  }

  /**
   * Returns null when the last check only produced a warning.
   */
  public InvalidCheckConfigException getLastCheckException()
  {
    return this.checkException instanceof WarningCheckConfigException ? null : this.checkException;
  }

  public InvalidCheckConfigException getLastCheckExceptionWithWarning()
  {
    return this.checkException;
  }

  /**
   * Reports a warning state as valid; getStateWithWarning exposes the distinction.
   */
  public int getState()
  {
    return this.checkState == CHECKED_WARNING ? CHECKED_VALID : this.checkState;
  }

  public int getStateWithWarning() {
    return this.checkState;
  }

  public IConfigProperty getId()
  {
    return this.configProperties.get(getIdName());
  }

  public IConfigProperty[] getProperties()
  {
    return getMutableProperties();
  }

  public IConfigProperty getProperty(String name)
  {
    return this.configProperties.get(name);
  }

  /**
   * Copies the property objects into an identity-based set and removes the id property; the order
   * is not defined.
   */
  public IMutableConfigProperty[] getMutableProperties()
  {
    HashSet values = new HashSet();
    values.addAll(this.configProperties.values());
    values.remove(getId());
    return (IMutableConfigProperty[])values.toArray(new IMutableConfigProperty[values.size()]);
  }

  /**
   * Flattens the properties to name/string pairs and hands them to setProperties(Map), which
   * repeats the lock check and does the validation.
   */
  public void setProperties(IConfigProperty[] properties)
    throws InvalidEntryException, InvalidCheckConfigException, InvalidLockException
  {
    if (!checkModify("setProperties(IConfigProperty[])")) {
      return;
    }

    Map props = new HashMap();
    for (IConfigProperty property : properties) {
      props.put(property.getName(), property.getValueAsString());
    }

    setProperties(props);
  }

  public IMutableConfigProperty getMutableProperty(String name)
  {
    return this.configProperties.get(name);
  }

  /**
   * Works like a transaction. Input is checked for null, the id and unknown names, then changes go
   * to a copy from doClone. The copy is validated with check, and only on success are its data and
   * rowData maps adopted, so a failed check leaves this object unchanged. Other ConfigExceptions
   * are wrapped as InvalidCheckConfigException. The recorded check state is the copy's, and
   * configProperties needs no rebuild because the set of names cannot change here.
   */
  public void setProperties(Map properties)
    throws InvalidEntryException, InvalidCheckConfigException, InvalidLockException
  {
    String subLoc = "setProperties";

    loc.entering("setProperties", new Object[] { properties });

    if (properties == null) {
      throw new InvalidEntryException("Cannot set null properties on <" + this + ">");
    }

    if (!checkModify("setProperties")) {
      return;
    }

    if (properties.containsKey(getIdName())) {
      throw new InvalidEntryException("Cannot set properties including ID on <" + this + ">");
    }

    HashSet set = new HashSet();
    set.addAll(properties.keySet());
    // Names left after removing known keys are unknown. For example, {"timeout","colour"} checked
    // against known {"timeout"} leaves {"colour"} and throws.
    set.removeAll(this.data.keySet());

    if (!set.isEmpty()) {
      throw new InvalidEntryException("Cannot set properties including unknow properties <" + set + "> on <" + this + ">");
    }
    try
    {
      Configurable clone = (Configurable)doClone(getIdValue());
      for(Object key : properties.keySet())
      {
        String name = (String)key;
        String value = (String)properties.get(key);
        if (value != null) {
          value = value.trim();
        }

        String rowValue = getRawPropertyValue(name);

        // A value is applied when the current resolved value is null or the stored raw form
        // differs from the new text. For example, with raw "$(sys.global.dir)/x", the same new
        // text is skipped and its resolution kept, while "/tmp/x" replaces it and clears the raw
        // entry.
        if ((this.data.get(name) == null) || ((rowValue != null) && (!rowValue.equals(value))))
        {
          if ((value != null) && (value.indexOf("$(") != -1)) {
            String substitutedVal = replacePlaceholders(value);
            if (!substitutedVal.equals(value)) {
              clone.rowData.put(name, value);
              value = substitutedVal;
            }
          } else {
            clone.rowData.remove(name);
          }

          clone.data.put(name, value);
        }
      }

      clone.check();

      this.data = clone.data;
      this.rowData = clone.rowData;
    }
    catch (InvalidCheckConfigException e) {
      loc.traceThrowableT(Severity.ERROR, "Properties [" + properties + "] not valid for [" + this + "]", e);
      throw e;
    }
    catch (ConfigException e) {
      loc.traceThrowableT(Severity.ERROR, "Error setting properties [" + properties + "] of [" + this + "]", e);
      throw new InvalidCheckConfigException("Error setting properties of [" + this + "]. Details: " + e.getMessage(), e);
    }
  }

  /**
   * Validates before the lock check: a null id, an id blank after trimming and an id containing a
   * placeholder all throw InvalidEntryException. It then updates the alias map and stores the new
   * id, while the URI and name stay unchanged.
   */
  public void setId(String value)
    throws InvalidEntryException, InvalidCheckConfigException, InvalidLockException
  {
    String subLoc = "setId";

    loc.entering("setId", new Object[] { value });

    if (value == null) {
      throw new InvalidEntryException("Configurable id cannot be null : " + this);
    }
    value = value.trim();

    if (value.isEmpty()) {
      throw new InvalidEntryException("Configurable id cannot be empty : " + this);
    }

    if (value.indexOf("$(") != -1) {
      throw new InvalidEntryException("Configurable id cannot contains place holder [" + value + "]" + " : " + this);
    }

    if (!checkModify("setId")) {
      return;
    }

    if (loc.bePath()) {
      loc.traceThrowableT(Severity.PATH, "setId", "Invoke setId(String) for " + this, new Exception());
    }

    // Drops the alias of the current id and adds one only if the new id differs from the file
    // name. For example, with name "app1", changing the id from "old" to "app1" removes "old" and
    // adds nothing.
    this.plugin.getAliasesToNamesMap().remove(getIdValue());

    if (!this.name.equals(value))
    {
      this.plugin.getAliasesToNamesMap().put(value, this.name);
    }
    this.data.put(getIdName(), value);

    loc.exiting("setId");
  }

  public IConfigUriResolver getResolver()
  {
    return this.plugin.getResolver();
  }

  public IConfigPlugin getConfigPlugin()
  {
    return this.plugin;
  }

  public IConfigClientContext getContext()
  {
    return this.plugin.getContext();
  }

  /**
   * Serializes the current state into Properties and feeds it to the full constructor, so the copy
   * gets fresh validation, resolution and property objects. The given id becomes both name and id,
   * so no alias is registered. Entries are written as data, then rowData, then id, then metadata,
   * each overriding the previous one for the same key.
   */
  public IMutableConfigurable doClone(String idValue)
    throws ConfigException
  {
    synchronized (this.lock)
    {
      Properties props = new Properties();

      for (String key : this.data.keySet()) {
        String value = this.data.get(key);

        // Nulls are written as the marker so the constructor turns them back into nulls.
        if (value == null) value = "##_null_##";

        props.setProperty(key, value);
      }

     // Raw text overrides the resolved value, so the constructor resolves placeholders again
     // instead of keeping the old result.
     for (String key : this.rowData.keySet())
      {
        props.setProperty(key, this.rowData.get(key));
      }

       props.setProperty(getIdName(), idValue);

      if (this.owner != null) {
        props.setProperty("#_owner", this.owner);
      }

      if (this.version != null) {
        props.setProperty("#_version", this.version);
      }

      if (getRestrictedAccess() != null) {
        props.setProperty("#_restrictedAccess", getRestrictedAccess());
      }

      return new Configurable(idValue, props, this.plugin, this.configClass);
    }
  }

  /**
   * Copies field by field without the constructor, so there is no validation, no alias change, and
   * the URI and name stay the same. data and rowData get their own maps, and the check state and
   * exception carry over. New property objects are bound to the copy; one whose URI cannot be
   * built is logged and left out.
   */
  @Override
public Configurable clone()
{
    Configurable result = new Configurable();

    synchronized (this.lock)
    {
      result.name = this.name;

      result.plugin = this.plugin;
      result.configClass = this.configClass;

      result.uri = this.uri;

      result.basicData = ((Properties)this.basicData.clone());

      result.owner = this.owner;
      result.version = this.version;
      result.writeRestricted = this.writeRestricted;
      result.deleteRestricted = this.deleteRestricted;

      result.data = ((HashMap)this.data.clone());
      result.rowData = ((HashMap)this.rowData.clone());

      result.checkState = this.checkState;
      result.checkException = this.checkException;

      result.configProperties = new HashMap();

      for (String name : result.data.keySet())
        try {
          result.configProperties.put(name, new ConfigProperty(result, name));
        } catch (InvalidConfigUriFormat e) {
          loc.traceThrowableT(Severity.WARNING, "Cannot construct property uri for configurable [" + result + "]", e);
        }
    }

    return result;
  }

  /**
   * A depth of zero or less means unlimited (-1), and the result includes this configurable. For
   * example, depth 1 returns this plus the directly referenced configurables. References that
   * resolve to null add their URI to missingConfigurables when it is given.
   */
  public IMutableConfigurable[]
    getReferencedConfigurables(int depth, Collection<IConfigUri> missingConfigurables)
    throws ConfigException
  {
    HashSet traversed = new HashSet();
    depth = depth <= 0 ? -1 : depth;
    traverseReferencedConfigurables(depth, missingConfigurables, traversed);
    return (IMutableConfigurable[])traversed.toArray(new IMutableConfigurable[traversed.size()]);
  }

  /**
   * Walks depth-first over property values that are a reference or a list of references, and the
   * traversed set stops cycles and repeat visits. A configurable first reached by a longer path is
   * not expanded again when later reached by a shorter one, so with a limited depth the result can
   * depend on map iteration order.
   */
  private void traverseReferencedConfigurables(int depth, Collection<IConfigUri> missingConfigurables, HashSet<Configurable> traversed)
    throws ConfigException
  {
    traversed.add(this);

    // At depth 0 the configurable is added but its references are not followed; -1 never reaches 0
    // because it is passed on unchanged.
    if (depth == 0) return;

    for (IMutableConfigProperty property : this.configProperties.values())
    {
      Object object = property.getValueAsObject();

      if ((object instanceof ConfigurableRef))
      {
        ConfigurableRef ref = (ConfigurableRef)object;
        Configurable configurable = (Configurable)ref.getConfigurable();
        if (configurable != null)
        {
          if (!traversed.contains(configurable))
          {
            if (depth == -1)
              configurable.traverseReferencedConfigurables(depth, missingConfigurables, traversed);
            else if (depth > 0)
              configurable.traverseReferencedConfigurables(depth - 1, missingConfigurables, traversed);
          }
        }
        else if (missingConfigurables != null) {
          missingConfigurables.add(ref.getConfigurableURI());
        }
      } else {
        // Values that are neither a reference nor a list are skipped, and so are list items that
        // are not references.
        if (!(object instanceof List)) {
          continue;
        }
        List<Object> refList = (List) object;
        for(Object listObject : refList)
        {
          if (!(listObject instanceof ConfigurableRef))
            continue;
          ConfigurableRef ref = (ConfigurableRef)listObject;
          Configurable configurable = (Configurable)ref.getConfigurable();
          if (configurable != null)
          {
            if (!traversed.contains(configurable))
            {
              if (depth == -1)
                configurable.traverseReferencedConfigurables(depth, missingConfigurables, traversed);
              else if (depth > 0)
                configurable.traverseReferencedConfigurables(depth - 1, missingConfigurables, traversed);
            }
          }
          else if (missingConfigurables != null)
            missingConfigurables.add(ref.getConfigurableURI());
        }
      }
    }
  }

  /**
   * Lock state is held by the LockHelper singleton, keyed by the URI path.
   */
  public String isLockedBy()
    throws LockConfigException
  {
    return LockHelper.getInstance().getLockHolder(this.uri.getPath());
  }

  public boolean isLockedByMe()
    throws LockConfigException
  {
    String user = LockHelper.getInstance().getCurrentUser();

    return LockHelper.getInstance().isLockedBy(this.uri.getPath(), user);
  }

  public void lock(long lockTimeout, long waitTimeout)
    throws LockConfigException, AlreadyExistLockConfigException, DependentLockConfigException
  {
    LockHelper.getInstance().lock(this.uri.getPath(), lockTimeout, waitTimeout);
  }

  /**
   * Returns true whenever unlock does not throw.
   */
  public boolean unlock()
    throws LockConfigException
  {
    LockHelper.getInstance().unlock(this.uri.getPath());

    return true;
  }

  /**
   * Does a lock-holder lookup on every call, including inside log messages, and lookup failures
   * show "<?>". The "undefined" form appears only when uri is null, as for a no-arg instance.
   */
  public String toString() {
    String user = null;
    try {
      user = isLockedBy();
    }
    catch (LockConfigException e)
    {
    }
    
    return getUri() == null ? "undefinedConfigurable_" + (getContext() == null ? "<?>" : getContext().toString()) : new StringBuilder().append("configurable_").append(user == null ? "<?>" : user).append("_").append(getUri()).toString();
  }

  /**
   * Returns the stored object itself, not a copy.
   */
  public Properties getBasicData()
  {
    return this.basicData;
  }

  /**
   * Replaces three known placeholders with values from the config service's environment
   * properties. A placeholder whose property is missing (or, for the port, not a number) is left
   * in place and only traced. The directory substitution also turns every backslash in the whole
   * value into a slash, not just in the inserted part.
   */
  private String replacePlaceholders(String val) {
    if (val.indexOf("$(sys.global.dir)") != -1) {
      String globalDir = ConfigService.getConfigService().getEnvironmentProperty("SYS_GLOBAL_DIR");

      if (globalDir != null) {
        val = val.replace("$(sys.global.dir)", globalDir).replace('\\', '/');
      }
      else if (loc.bePath()) {
        loc.pathT("Cannot replace $(sys.global.dir) because Instance Profile SYS_GLOBAL_DIR is null");
      }

    }

    if (val.indexOf("$(sapglobalhost)") != -1) {
      String instanceHost = ConfigService.getConfigService().getEnvironmentProperty("INSTANCE_HOST");

      if (instanceHost != null) {
        val = val.replace("$(sapglobalhost)", instanceHost);
      }
      else if (loc.bePath()) {
        loc.pathT("Cannot replace $(sapglobalhost) because Instance Profile INSTANCE_HOST is null");
      }

    }

    if (val.indexOf("$(icm.port.http)") != -1) {
      String instanceNum = ConfigService.getConfigService().getEnvironmentProperty("INSTANCE_NUMBER");

      if (instanceNum != null)
        try {
          int num = Integer.parseInt(instanceNum);
          // Example: INSTANCE_NUMBER "02" gives 50000 + 2 * 100 = 50200.
          num = 50000 + num * 100;
          val = val.replace("$(icm.port.http)", Integer.toString(num));
        }
        catch (NumberFormatException nfe)
        {
          if (loc.bePath())
            loc.pathT("Cannot replace $(icm.port.http) because Instance Profile INSTANCE_NUMBER is not a Number [" + instanceNum + "]");
        }
      else if (loc.bePath()) {
        loc.pathT("Cannot replace $(icm.port.http) because Instance Profile INSTANCE_NUMBER is null");
      }

    }

    return val;
  }

  /**
   * Gate for the setters. Returns true when the plugin holds no configurable under this name, e.g.
   * one created but not yet stored; otherwise true only if the current user holds the lock. Lock
   * or access errors yield false, and callers then return silently, so a denied change raises no
   * error.
   */
  boolean checkModify(String method) {
    String subLoc = "checkModify";
    try
    {
      if (this.plugin.getConfigurable(getName()) == null) {
        return true;
      }

      boolean result = isLockedByMe();

      // The warning is written only when warning level is enabled; the result is the same either
      // way.
      if ((result) || (!loc.beWarning())) {
        return result;
      }
      loc.warningT("checkModify", "Trying to modify a configurable not locked by current user: " + method);

      return result;
    }
    catch (LockConfigException e) {
      if (loc.beWarning())
        loc.warningT("checkModify", e.getMessage());
    }
    catch (CannotAccessConfigException e)
    {
      if (loc.beWarning()) {
        loc.warningT("checkModify", e.getMessage());
      }
    }
    return false;
  }

  String getName() {
    return this.name;
  }

  /**
   * Returns the live set, so changes by callers affect this object; it is null for no-arg-built
   * instances.
   */
  public HashSet<String> getReferencingConfigurableUris() {
    return this.referencingConfigUris;
  }

  public void addReferencingConfigurable(String stConfigurableUri) {
    this.referencingConfigUris.add(stConfigurableUri);
  }

  public void removeReferencingConfigurable(String stConfigurableUri) {
    this.referencingConfigUris.remove(stConfigurableUri);
  }
}
