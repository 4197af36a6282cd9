/*
 * Describes a configuration attribute whose value names another configurable. The constructor
 * resolves the mandatory REFTYPE info into refUri, the URI of the expected config class.
 * Conversions build ConfigurableRef objects whose configurable URI is refUri's base path plus the
 * value, and getValueAsString reverses this by taking the last path segment. check and
 * checkStringValue resolve the plugin at refUri's base, look up the named configurable and compare
 * its class with refUri's last segment, honouring the EXCLUSIVE and SUB_CLASSES info flags.
 */
package com.torberel.config.fwk.meta;

import com.torberel.config.fwk.CannotAccessConfigException;
import com.torberel.config.fwk.ConfigTypeException;
import com.torberel.config.fwk.ConfigUri;
import com.torberel.config.fwk.ConfigurableRef;
import com.torberel.config.fwk.IConfigAttribute;
import com.torberel.config.fwk.IConfigAttributeConfigurableRef;
import com.torberel.config.fwk.IConfigClass;
import com.torberel.config.fwk.IConfigPlugin;
import com.torberel.config.fwk.IConfigUri;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.config.fwk.InitialConfigException;
import com.torberel.config.fwk.InvalidCheckConfigException;
import com.torberel.config.fwk.InvalidConfigUriFormat;

import java.util.Properties;

/**
 * Implementation of IConfigAttribute for reference to another configurable. <br>
 * "refType" info attribute is mandatory <br>
 * Reference Value : returns _ConfigurableRef_ object
 */
public class ConfigAttributeRef extends ConfigAttribute implements IConfigAttributeConfigurableRef {
	private ConfigUri refUri = null;

	protected ConfigAttributeRef(String name, Properties attribute, IConfigClass configClass) throws InitialConfigException {
		super(name, attribute, configClass);
		String refType = getInfo(InfoToken.REFTYPE);
		if ( refType == null )
			throw new InitialConfigException("No refType defined for attribute <" + getName()+">");
		try {
			// A REFTYPE starting with '/' is taken as an absolute URI; otherwise it is relative to
			// the owning class's base path, so base path "/p" and REFTYPE "Host" give "/p/Host".
			if ( refType.length() > 0 && refType.charAt(0) == '/' )
				refUri = new ConfigUri(refType);
			else {
				String rootPath = configClass.getUri().getBase().getPath();
				refUri = new ConfigUri(rootPath+"/"+refType);
			}
		} catch (InvalidConfigUriFormat e) {
			throw new InitialConfigException("Invalid URI <refType> for attribute ref <" + getName() + ">", e);
		}
	}

	public Object getValueAsObject(IConfigurable configurable) throws ConfigTypeException {
		try {
			String value = configurable == null ? null : configurable.getPropertyValue(getName());
			if (value == null)
				return null;
			// The value is the configurable's name, resolved under the same base as refUri: value
			// "h1" with refUri base path "/p" yields "/p/h1", typed as a configurable.
			ConfigUri configurableUri = new ConfigUri(refUri.getBase().getPath() + "/" + value, IConfigurable.CONFIGURABLE);
			return new ConfigurableRef(configurable.getUri(), configurableUri, configurable.getResolver(), isExclusive() );
		} catch (Exception e) {
			throw new ConfigTypeException("[" + this.toString() + "] error accessing value as object for [" + configurable.toString() + "]", e);
		}
	}

	public Object transformStringToObject(IConfigurable configurable, String value) throws ConfigTypeException {
		try {			
			ConfigUri configurableUri = new ConfigUri(refUri.getBase().getPath() + "/" + value, IConfigurable.CONFIGURABLE);
			// Unlike getValueAsObject, this takes the resolver from the owning config class, not
			// from the configurable.
			return new ConfigurableRef(configurable.getUri(), configurableUri, this.configClass.getResolver(), isExclusive());
		} catch (Exception e) {
			throw new ConfigTypeException("[" + this.toString() + "] error accessing value as object for [" + value + "]", e);
		}
	}	
	
	
	public String getValueAsString( Object object ) throws ConfigTypeException {
		if (object == null)
			return null;
		if (object instanceof ConfigurableRef) {
			IConfigUri configurableUri = ((ConfigurableRef)object).getConfigurableURI();
			String segments[] = configurableUri == null ? new String[0] : configurableUri.getPathSegments();
			// Returns the last segment, which is the name getValueAsObject appended, or null when
			// the reference has no URI or no segments.
			return segments.length > 0 ? segments[segments.length-1] : null;
		} else {
			throw new ConfigTypeException("Not a configurable reference type !");
		}
	}

	public Class getTypeAsJavaClass() throws ConfigTypeException {
		return ConfigurableRef.class;
	}

	public IConfigUri getRefTypeAsURI() {
		return this.refUri;
	}
	
	public IConfigClass getRefType() throws ConfigTypeException {
		return (IConfigClass) this.configClass.getResolver().getItem(this.refUri,IConfigClass.CONFIGCLASS);
	}

	public String getDefault() {
		String def = super.getDefault();
		// A mandatory reference without a default yields an empty string instead of null.
		if ( isMandatory() )
			return def == null ? "" : def;
		else
			return def;
	}

	/**
	 * Only the exact string "true" makes the reference exclusive; a missing entry or any other
	 * text gives false.
	 */
	public boolean isExclusive() {
		// default value = false
		return getInfo(InfoToken.EXCLUSIVE) == null ? false : getInfo(InfoToken.EXCLUSIVE).equals("true");
	}

	/**
	 * Unlike isExclusive, a missing entry means true, so subclasses of the expected class are
	 * accepted unless the entry is present and is not exactly "true".
	 */
	public boolean subClasses() {
		return getInfo(InfoToken.SUB_CLASSES) == null ? true : getInfo(InfoToken.SUB_CLASSES).equals("true");
	}
	
	public void check(IConfigurable configurable) throws InvalidCheckConfigException {
		super.check(configurable);
		String value = configurable.getPropertyValue(getName());
		checkAttributeRef( value );
	}
	
	public void checkStringValue(String value) throws InvalidCheckConfigException {
		super.checkStringValue(value);
		checkAttributeRef( value );
	}
	
	private void checkAttributeRef( String value ) throws InvalidCheckConfigException {
		if ( value == null || value.trim().length() == 0 )
			return;
		try {
			IConfigPlugin plugin = null;
			try {
				// The plugin at refUri's base must resolve first; any failure here is reported as
				// error029.
				plugin = (IConfigPlugin) this.configClass.getResolver().getItem( this.refUri.getBase(),IConfigPlugin.PLUGIN);				
			} catch (Exception e) {
				throw new InvalidCheckConfigException(bundleName+".error029", "unable to find the plugin ["+refUri.getBase().getPath()+"] cheking property ["+getName()+"] with value ["+value+"]",
						new Object[] {refUri.getBase().getPath(), this});
			}
			String segments[] = this.refUri.getPathSegments();
			// The expected class name is the last segment of refUri; for "/p/Host" it is "Host".
			String configclass = segments.length > 0 ? segments[segments.length-1] : null;
			IConfigurable ref = plugin.getConfigurable(value);
			if ( ref == null )
				throw new InvalidCheckConfigException(bundleName+".error030", "bad property reference [" + getName() + "] : no configurable with name [" + value + "] and class ["+configclass+"] in the plugin ["+plugin+"]",
						new Object[] {this, plugin, this});
			// Checks run from weakest to strictest: the configurable must exist (error030), must
			// be of the expected class or a subclass (error031), and, when subClasses() is false,
			// must be of exactly that class (error032).
			if ( !ref.getConfigClass().isSubClassOf(configclass) )
				throw new InvalidCheckConfigException(bundleName+".error031", "bad property reference [" + getName() + "] : the configurable with name [" + value + "] as an unexpected class [" + ref.getConfigClass().getName()+"!="+configclass+"] in the plugin ["+plugin.getUri()+"]",
						new Object[] {this, value, ref.getConfigClass(), configclass, plugin});
			if ( !ref.getConfigClass().getName().equals(configclass) && !subClasses() )
				throw new InvalidCheckConfigException(bundleName+".error032", "bad property reference [" + getName() + "] : the configurable with name [" + value + "] as an unexpected subclass [" + ref.getConfigClass().getName()+"!="+configclass+"] in the plugin ["+plugin+"],property",
						new Object[] {this, value, ref.getConfigClass().getName(), configclass, plugin});
			
		} catch (CannotAccessConfigException e) {
			// Access errors raised by the lookups after the plugin is found are reported as
			// error033.
			throw new InvalidCheckConfigException(bundleName+".error033", "unexpected error checking property",
					new Object[] {getName(), value}, e);
		}
	}
	
}
