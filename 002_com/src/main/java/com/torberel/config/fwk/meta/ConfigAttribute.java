/*
 * Represents one attribute definition of a config class, keeping its settings as a Properties map
 * of info tokens and answering name, type, default, pattern and flag queries by reading that map.
 * The constructor builds the attribute's URI from the owning class and fixes the mandatory flag.
 * Values are read from an IConfigurable by attribute name and kept as plain strings here; typed
 * subclasses override conversion and add their own checks after check or checkStringValue. Texts
 * come from the owning class through a token whose key includes the attribute name.
 */
package com.torberel.config.fwk.meta;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.config.fwk.ConfigTypeException;
import com.torberel.config.fwk.ConfigUri;
import com.torberel.config.fwk.IConfigAttribute;
import com.torberel.config.fwk.IConfigClass;
import com.torberel.config.fwk.IConfigUri;
import com.torberel.config.fwk.IConfigUriResolver;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.config.fwk.ITextProvider;
import com.torberel.config.fwk.InitialConfigException;
import com.torberel.config.fwk.InvalidCheckConfigException;
import com.torberel.config.fwk.InvalidConfigUriFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class ConfigAttribute implements IConfigAttribute {
  public static final String DEFAULT_SEPARATOR = ",";
  /**
   * LOCation for default trace and log
   */
  protected static Location LOC = Location.getLocation(ConfigAttribute.class.getName());
  /**
   *  message bundle name
   */
  protected final String bundleName = ConfigAttribute.class.getName();

  /**
   * Constructor argument, used only to build the URI; getName does not return it but reads the
   * NAME info token.
   */
  protected String name;
  /**
   * Info tokens keyed by token value; every getInfo lookup reads this map, and getAllInfos exposes
   * a read-only view of it.
   */
  protected Properties attribute;
  protected IConfigClass configClass;
  protected IConfigUri uri;
  /**
   * Set once in the constructor; afterwards it can only be switched to true through
   * forceMandatory.
   */
  protected boolean isMandatory;

  protected ConfigAttribute(String name, Properties attribute, IConfigClass configClass) throws InitialConfigException {
    this.name = name;
    this.attribute = attribute;
    this.configClass = configClass;
    try {
      // The URI is the owning class's URI path, a slash and the constructor name, typed as an
      // attribute; class path /a/b and name port give the path string /a/b/port.
      uri = new ConfigUri(configClass.getUri().getPath() + "/" + name, IConfigAttribute.ATTRIBUTE);
    } catch (InvalidConfigUriFormat e) {
      if (LOC.bePath()) LOC.traceThrowableT(Severity.PATH, "Cannot initialise ConfigUri", e);
      // A malformed path makes construction fail instead of leaving uri null.
      throw new InitialConfigException(e);
    }
    // Without a MANDATORY token, constant attributes count as mandatory and others do not; with
    // one, only the exact string "true" makes it mandatory, so "TRUE" or "yes" give false.
    String mandatory=getInfo(IConfigAttribute.InfoToken.MANDATORY);
    if(mandatory==null) isMandatory=isConstant();
    else isMandatory=mandatory.equals("true");
  }

  public Object getValueAsObject(IConfigurable configurable) throws ConfigTypeException {
    final String METHOD = "getValueAsObject";
    LOC.entering(METHOD,new Object[]{configurable});
    // default implementation is a String
    Object value=(configurable==null?null:configurable.getPropertyValue(getName()));
    LOC.exiting(METHOD,new Object[]{value});
    return value;
  }

  public Object transformStringToObject(IConfigurable configurable, String value) throws ConfigTypeException {
    return value;
  }

  public String getValueAsString(Object object) throws ConfigTypeException {
    final String METHOD = "getValueAsString";
    LOC.entering(METHOD,new Object[]{object});
    if (object != null && !(object instanceof String))
      throw new ConfigTypeException("Object [" + object + "] is not a String");
    LOC.exiting(METHOD,new Object[]{object});
    return (String) object;
  }

  public IConfigUriResolver getResolver() {
    return configClass.getResolver();
  }

  public String getName() {
    return getInfo(IConfigAttribute.InfoToken.NAME);
  }

  public IConfigUri getUri() {
    return uri;
  }

  public String getTypeAsString() {
    return getInfo(IConfigAttribute.InfoToken.TYPE);
  }

  public Class getTypeAsJavaClass() throws ConfigTypeException {
    throw new ConfigTypeException("Unable to find a java type for <" + getTypeAsString() + ">");
  }

  public String getDefault() {
    String result;
    final String METHOD = "getDefault";
    LOC.entering(METHOD);
    // For a constant, CONSTANT="true" takes the value from DEFAULT, or "true" if DEFAULT is
    // absent; any other CONSTANT value is itself the constant, e.g. "8080" gives "8080".
    // Non-constant attributes return DEFAULT, which may be null.
    if(isConstant()){
      if(getInfo(IConfigAttribute.InfoToken.CONSTANT).equals("true")){
        result=getInfo(IConfigAttribute.InfoToken.DEFAULT);
        if(result==null)result="true";
      }else{
        result=getInfo(IConfigAttribute.InfoToken.CONSTANT);
      }
    }else{
      result=getInfo(IConfigAttribute.InfoToken.DEFAULT);
    }
    LOC.exiting(METHOD,result);
    return result;
  }


  public String getRegularExpression() {
    return getInfo(IConfigAttribute.InfoToken.REGEXP);
  }

  public String getInfo(IConfigAttribute.InfoToken name) {
    return attribute.getProperty(name.getValue());
  }

  public IConfigAttribute.InfoToken[] getInfoTokens() {
    ArrayList<IConfigAttribute.InfoToken> tokens= new ArrayList<InfoToken>();
    // One token per property key, built with InfoToken.get; the order is that of the Properties
    // key set, which is unordered.
    for(Object key:attribute.keySet()){
        tokens.add(IConfigAttribute.InfoToken.get((String)key));
    }
    IConfigAttribute.InfoToken[] result=new IConfigAttribute.InfoToken[tokens.size()];
    result=tokens.toArray(result);
    return result;    
  }
  /**
   * Returns all the <code>InfoToken</code> of this attribute.
   * <p>
   * See {@link #getInfoTokens()} for more.
   *
   * @return InfoToken[] InfoToken which are available for this attribute.
   */

  public IConfigAttribute.InfoToken[] getInfos() {
    return getInfoTokens();
  }

  /**
   * Return all the informations for this class.
   * @return Map. A Map of all informations of this class. The map is immutable, all attempts to modify will trigger
   * a <code>java.lang.UnsupportedOperationException</code> exception.
   */
  public Map getAllInfos() {
    // The wrapper blocks writes but is a view, so later changes to the underlying properties show
    // through it.
    return Collections.unmodifiableMap(attribute);
   }

  public boolean isMandatory() {
    return isMandatory;
  }

  public void forceMandatory(){
     isMandatory=true;
  }

  public boolean isEncrypted() {
    String encrypted = getInfo(IConfigAttribute.InfoToken.ENCRYPT);
    return encrypted == null ? false : encrypted.equals("true");
  }

  public boolean isHotReloadable() {
    String hotReloadable = getInfo(IConfigAttribute.InfoToken.HOT_RELOAD);
    // Unset means hot reloadable; any value other than "true" turns it off.
    return hotReloadable == null ? true : hotReloadable.equals("true");
  }

  public boolean isId() {
    // Identity comparison with the class's id attribute, not name equality.
    return configClass.getId() == this;
  }

  public boolean isConstant() {
    return getInfo(IConfigAttribute.InfoToken.CONSTANT) != null;
  }

  public boolean isAdvanced() {
    final String advanced = getInfo(IConfigAttribute.InfoToken.ADVANCED);
    return (advanced == null ? false:advanced.equals("true"));
   }

  public boolean isMonitored() {
    String monitored=getInfo(IConfigAttribute.InfoToken.MONITORED);
    if(monitored==null){
      return configClass.isMonitored();
    }else{
      // Unset falls back to the class setting; any value other than "false" counts as monitored,
      // unlike the flags that need "true".
      return !monitored.equals("false");
    }
  }

  public void check(IConfigurable configurable) throws InvalidCheckConfigException {
    if (configurable == null)
      throw new InvalidCheckConfigException("Attribute [" + getUri().toString() + "] cannot check a null configurable");
    String  value=configurable.getPropertyValue(getName());
    checkAttribute(value);
  }
  public void checkStringValue(String value) throws InvalidCheckConfigException{
    checkAttribute(value);
  }

  /**
   * Checks run in a fixed order: constant value, then mandatory presence, then regular expression;
   * the first failure throws.
   */
  private void checkAttribute(String value) throws InvalidCheckConfigException{
    if (isConstant()) {
      String constValue = getDefault();
      // getDefault is never null for a constant attribute, so a null value fails here, and the
      // comparison is exact, with no trimming.
      if (!constValue.equals(value))
        throw new InvalidCheckConfigException(bundleName + ".error002", "property [" + getName() + "] should have a constant value " + constValue + " instead of " + value, new Object[]{value, constValue, this});
    }
    // Whitespace-only values count as unset, e.g. "  " fails a mandatory attribute.
    if (isMandatory() && (value == null || value.trim().length() == 0))
      throw new InvalidCheckConfigException(bundleName + ".error003", "mandatory property [" + getName() + "] cannot be null or unset", new Object[]{this});

    // Null values skip the pattern; String.matches needs the whole value to match, so pattern
    // [0-9]+ rejects "12a".
    if (value != null && getRegularExpression() != null) {
      if (!value.matches(getRegularExpression())) {
        throw new InvalidCheckConfigException(ConfigAttribute.class.getName() + ".regexp_not_match", "property [" + getName() + "] with value [" + value + "], does not match the regular expression [" + getRegularExpression() + "]", new Object[]{this, value, getRegularExpression()});
      }
    }
  }
  public boolean isObsolete() {
    return configClass.isObsolete();
  }

  public String toString() {
    return uri.toString();
  }

  public String getText(ITextProvider.TextToken token, Locale locale){
    return configClass.getText(new AttributeTextToken(this,token),locale);
  }

  /**
   * Special TextToken that includes the technical attribute name in the text key,
   * so that different attributes of a class get different texts.
   */
  public class AttributeTextToken extends ITextProvider.TextToken{
    private static final long serialVersionUID = -6759461836754776870L;
    protected AttributeTextToken(IConfigAttribute attribute, ITextProvider.TextToken token) {
      // Key is token value, a dot and the attribute name, keeping the inherited flag; token lbl on
      // attribute host gives lbl.host.
      super(token.getValue() + "." + attribute.getName(), token.isInherited());
    }
  }
}
