/*
 * Resolves a config URI to the configuration item it names, using the shared ConfigManager for
 * every lookup. When the URI carries a ConfigType, getItem goes straight to that level (manager,
 * plugin, class, attribute, configurable or property) and reads the parent names from the URI's
 * bases. Without a type, it tries each level in turn, from one path segment to three. Config
 * access failures are logged and give null. The two-argument getItem and resolve set the type on
 * the URI and then delegate to getItem.
 */
package com.torberel.config.fwk.meta;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.config.fwk.CannotAccessConfigException;
import com.torberel.config.fwk.ConfigType;
import com.torberel.config.fwk.ConfigUri;
import com.torberel.config.fwk.IConfigAttribute;
import com.torberel.config.fwk.IConfigClass;
import com.torberel.config.fwk.IConfigItem;
import com.torberel.config.fwk.IConfigManager;
import com.torberel.config.fwk.IConfigPlugin;
import com.torberel.config.fwk.IConfigProperty;
import com.torberel.config.fwk.IConfigUri;
import com.torberel.config.fwk.IConfigUriResolver;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.config.fwk.data.ConfigManager;

public class ConfigUriResolver implements IConfigUriResolver
{
  private static Location LOC = Location.getLocation(ConfigUriResolver.class
      .getName());
  
  /**
   * All lookups go through this manager; getItem returns the manager itself for an empty untyped
   * path or for the manager type.
   */
  private ConfigManager manager;
  
  public ConfigUriResolver(ConfigManager manager)
  {
    this.manager = manager;
  }
  
  public IConfigItem getItem(IConfigUri uri) {
    if (uri == null) {
      return null;
    }
    
    IConfigItem item = null;
    
    // when uri has no configType, we need to walk through the path
    ConfigType configType = ((ConfigUri) uri).getConfigType();
    String path = uri.getPath();
    try
    {
      if (configType == null)
      {
        // An empty path names the root, so the item is the manager itself.
        if ("".equals(path))
          return manager;
        // resolve plugin (one segment)
        IConfigPlugin plugin = manager.getConfigPlugin(uri);
        if (plugin != null) return plugin;
        
        // resolve IConfigurable (two segments)
        IConfigurable configurable = manager.getConfigurable(uri);
        if (configurable != null) return configurable;
        
        // two segments back
        IConfigUri baseUri = uri.getBase();
        String mayBeClassName = getName(path);
        
        // if mayBeClassName resolves to an IConfigClass within the plugin
        plugin = manager.getConfigPlugin(baseUri);
        if (plugin != null) {
          IConfigClass configClass = plugin.getConfigClass(mayBeClassName);
          if (configClass != null) return configClass;
        }
        
        // three segments back
        IConfigUri mayBePluginUri = baseUri.getBase();
        String mayBeConfigurableOrIConfigClassName = getName(baseUri.getPath());
        
        plugin = manager.getConfigPlugin(mayBePluginUri);
        if (plugin != null) {
          // if mayBeClassName resolves to an IConfigProperty within
          // IConfigurable
        
          configurable = plugin.getConfigurable(mayBeConfigurableOrIConfigClassName);
          if (configurable != null) {
            IConfigProperty property = configurable.getProperty(mayBeClassName);
            if (property != null) return property;
          }
          // if mayBeClassName resolves to an IConfigAttribute within
          // IConfigClass
          IConfigClass configClass = plugin.getConfigClass(mayBeConfigurableOrIConfigClassName);
          if (configClass != null) {
            IConfigAttribute attribute = configClass.getAttribute(mayBeClassName);
            if (attribute != null) return attribute;
          }
        }
        
        // nothing resolved
        if (LOC.bePath()) {
          LOC.pathT("Cannot retrieve ConfigItem for [" + uri + "]");
        }
        
        return null;
      }
      
     // direct access
      if (configType.toString().equals(IConfigManager.CONFIGMANAGER.toString()))
      { 
        item = manager;
      }
      else if (configType.toString().equalsIgnoreCase(IConfigPlugin.PLUGIN.toString()))
      {
        item = manager.getConfigPlugin(uri);
      }
      else if (configType.toString().equalsIgnoreCase(IConfigClass.CONFIGCLASS.toString()))
      {
        IConfigPlugin plugin = manager.getConfigPlugin(uri.getBase());
        item = (plugin != null) ? plugin.getConfigClass(getName(path)) : null;
      }
      else if (configType.toString().equalsIgnoreCase(IConfigAttribute.ATTRIBUTE.toString()))
      {
        // An attribute URI is plugin/class/attribute, so the class name comes from the base and
        // the plugin from the base's base; any missing level leaves item null.
        IConfigUri configClassUri = uri.getBase();
        IConfigPlugin plugin = manager.getConfigPlugin(configClassUri.getBase());
        if (plugin != null) {
          IConfigClass configClass = plugin.getConfigClass(getName(configClassUri.getPath()));
          item = (configClass != null) ? configClass
              .getAttribute(getName(path)) : null;
        }
      }
      else if (configType.toString().equalsIgnoreCase(IConfigurable.CONFIGURABLE.toString()))
      {
        item = manager.getConfigurable(uri);
      }
      else if (configType.toString().equalsIgnoreCase(IConfigProperty.PROPERTY.toString()))
      {
        IConfigurable configurable = manager.getConfigurable(uri.getBase());
        item = (configurable != null) ? configurable.getProperty(getName(path))
            : null;
      }
      else
      {
        LOC.errorT("Unknown ConfigType: " + configType);
        item = null;
      }
      return item;
    } catch (CannotAccessConfigException e)
    {
      // Access failures do not propagate; they are logged and the caller gets null.
      LOC.traceThrowableT(Severity.ERROR, "Cannot get ConfigItem [" + uri + "]", e);
    }
    return null;
  }
  
  /**
   * Returns the text after the last slash, so a/b/c gives c; a path with no slash, or one ending
   * in a slash like a/b/, is returned whole.
   */
  private String getName(String path) {
    int index = path.lastIndexOf('/');
    if (index != -1 && (index < (path.length() - 1))) {
      return path.substring(index + 1);
    }
    return path;
  }

  public IConfigItem getItem(IConfigUri uri, ConfigType configType)
  {
    if (uri == null) {
      return null;
    }
    ConfigUri curi = (ConfigUri) uri;
    // Sets the type on the caller's own URI object, so it stays set after this call and steers any
    // later getItem(uri) on that URI.
    curi.setConfigType(configType);
    return getItem(uri);
  }
  
  /**
   * Behaves like getItem with a type, including setting the type on the passed URI.
   */
  public IConfigItem resolve(IConfigUri uri, ConfigType type)
  {
    return getItem(uri, type);
  }
  
  public IConfigItem[] resolve(IConfigUri uri, ConfigType[] types)
  {
    return null;
  }
  
  public IConfigItem[] resolve(IConfigUri uri)
  {
    return null;
  }
  
  public IConfigItem[] resolveDomain(IConfigUri uri, ConfigType type)
  {
    return null;
  }
  
  public IConfigItem[] resolveDomain(IConfigUri uri, ConfigType[] types)
  {
    return null;
  }
  
  public IConfigItem[] resolveDomain(IConfigUri uri)
  {
    return null;
  }
}
