package com.sap.netweaver.config.util;

import com.sap.security.api.IUser;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.config.event.IConfigEventListener;
import com.torberel.config.fwk.CannotAccessConfigException;
import com.torberel.config.fwk.Configuration;
import com.torberel.config.fwk.IConfigClientContext;
import com.torberel.config.fwk.IConfigManager;
import com.torberel.config.fwk.IConfigPlugin;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.config.fwk.InitialConfigException;
import com.torberel.config.fwk.InvalidEntryException;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Helper class. Contains some convenience methods for managing configurations that are used very often.
 * <br><b>Note that all the method taking a <code>String</code> as the name of the requested service
 * will throw an <code>IllegalArgumentException</code> if null is passed.</b> 
 *
 */
public class ConfigHelper
{
  /**
   * Every manager obtained here is the "local" one, the same name the transport locator checks for
   * initialization.
   */
  private static final String CONFIG_MANAGER_NAME = "local";
  private static final Location LOC             = Location.getLocation( ConfigHelper.class );

  /**
   * Reads out the properties <tt>Map</tt> of this <tt>IConfigurable</tt> object.
   *
   * @param configurable the <tt>IConfigurable</tt> whose properties should be read out.
   *
   * @return The configurations properties.
   */
  public static Properties getConfigurableProperties( final IConfigurable configurable )
  {
    // The result goes through map2properties, so entries whose value is null are dropped and keys
    // and values become their toString() form. A null configurable fails with a
    // NullPointerException.
    return map2properties( configurable.getProperties( true ) );
  }

  /**
   * Retrieves an instance of the <i>local</i> Configuration Manager from the Configuration Manager Factory.
   *
   * @return The ConfigMgr instance for the current calling user.
   * @throws InitialConfigException Issue while initializing the ConfigMgr instance for the current calling user.
   */
  public static IConfigManager getConfigManager() throws InitialConfigException
  {
    // No user is passed, and a new client context is built on every call.
    return Configuration.getInstance().getConfigManager( IConfigClientContext.createNewerContext( null,
                                                                                                 CONFIG_MANAGER_NAME ) );
  }

  /**
   * Retrieves an instance of the <i>local</i> Configuration Manager from the Configuration Manager Factory.
   *
   * @param user The user for whom the ConfigMgr should be instantiated.
   *
   * @return The ConfigMgr instance for the passed user.
   * @throws InitialConfigException Issue while initializing the ConfigMgr instance for the current calling user.
   */
  public static IConfigManager getConfigManager( final IUser user )
                                      throws InitialConfigException
  {
    // The user is not checked for null here, unlike the String overload below.
    return Configuration.getInstance().getConfigManager( IConfigClientContext.createNewerContext( user,
                                                                                                 CONFIG_MANAGER_NAME ) );
  }


  /**
   * Retrieves an instance of the <i>local</i> Configuration Manager from the Configuration Manager Factory.
   *
   * @param serviceUserName identifier of the service user for whom the ConfigMgr should be instantiated.
   *
   * @return The ConfigMgr instance for the service user identified by the passed name.
   * @throws InitialConfigException Issue while initializing the ConfigMgr instance for the current calling user.
   * @throws UMException Unable to read the user in the User Management system.
   */
  public static IConfigManager getConfigManager( final String serviceUserName )
                                      throws InitialConfigException, UMException
  {
    final String METHOD = "getConfigManager";
    LOC.entering( METHOD, new Object[]{serviceUserName} );
    
    // This is the IllegalArgumentException the class comment promises for a null name. It carries
    // no message; the detail is only in the debug trace.
    if(serviceUserName == null){
        LOC.debugT( METHOD, "Illegale name of the service user -> null.");
        IllegalArgumentException e = new IllegalArgumentException();
        LOC.throwing( e );
        throw e;
    }
    
    // The service user is resolved first, so a user management failure surfaces as a UMException
    // before any manager is requested.
    IConfigManager result = Configuration.getInstance().getConfigManager( IConfigClientContext.createNewerContext( 
                                                                              getServiceUser(serviceUserName),
                                                                              CONFIG_MANAGER_NAME ) );
    LOC.exiting( METHOD, new Object[]{result} );
    return result;
  }


  /**
   * Retrieves one specific configuration plugin ( looks for it via <tt>getConfigPlugin( String )</tt> ).
   *
   * @param configPluginName name of the requested plugin.
   *
   * @return The configuration plugin or <i>null</i> if it is not found.
   * 
   * @throws InitialConfigException Issue obtaining a ConfigMgr instance for the current calling user.
   * @throws CannotAccessConfigException Issue accessing the configuration plugin.
   */
  public static IConfigPlugin getConfigPlugin( final String configPluginName )
                               throws InitialConfigException, CannotAccessConfigException
  {
    final String METHOD = "getConfigPlugin";
    LOC.entering( METHOD, new Object[]{configPluginName} );
    
    if(configPluginName == null){
        LOC.debugT( METHOD, "Illegale name of the config plugin -> null.");
        IllegalArgumentException e = new IllegalArgumentException();
        LOC.throwing( e );
        throw e;
    }
    
    // The plugin lookup result is passed through as it is, so a missing plugin gives null here,
    // whereas the helpers below throw CannotAccessConfigException instead.
    IConfigPlugin result = getConfigManager().getConfigPlugin( configPluginName );
    LOC.exiting( METHOD, new Object[]{result} );
    return result;
  }


   /**
    * Reads from a plugin identified by its name the configurable identified by its name.
    *
    * <p>If the named plugin is not found, a <tt>CannotAccessConfigException</tt> is thrown but
    * if the requested configurable is simply not there, a <i>null</i> is returned.
    * The only possible exception to the latter case results from the <tt>IConfigPlugin.getConfigurable(String)</tt>
    * internal call.</p>
    *
    * @param configPluginName The name of the plugin that contains the configurable to get.
    * @param configurableName The name of the configurable that must be read in the plugin.
    *
    * @return The corresponding <tt>IConfigurable</tt> object or <i>null</i> of it could not be found.
    * 
    * @throws InitialConfigException Issue obtaining a ConfigMgr instance for the current calling user.
    * @throws CannotAccessConfigException Issue accessing the configuration plugin.
    */
   public static IConfigurable getPluginConfigurable( final String configPluginName, final String configurableName )
                                 throws InitialConfigException, CannotAccessConfigException
   {
    final String METHOD = "getPluginConfigurable";
    LOC.entering( METHOD, new Object[]{configPluginName, configurableName} );

    // Both names are checked before any manager lookup, so a null name never reaches the config
    // framework.
    if( ( configPluginName == null ) || ( configurableName == null ) ){
        LOC.debugT( METHOD, "Illegal params: plugin name = " + configPluginName + ", configurable name = " + configurableName + ".");
        IllegalArgumentException e = new IllegalArgumentException();
        LOC.throwing( e );
        throw e;
    }

    IConfigPlugin plugin = getConfigManager().getConfigPlugin( configPluginName );

    // A missing plugin is an error, but a missing configurable is not: that case returns null
    // below.
    if( plugin == null ) {
        LOC.debugT( METHOD, "Plugin not found.");
        CannotAccessConfigException e = new CannotAccessConfigException( "plugin not found: " + configPluginName );
        LOC.throwing( e );
        throw e;
    }
    
    // May be null. getPluginConfigurableProperties turns this null into an exception.
    IConfigurable result = plugin.getConfigurable( configurableName );
    LOC.exiting( METHOD, new Object[]{result} );
    return result;
    
   }


   /**
    * Returns all configurables of a specific config plugin.
    *
    * @param configPluginName name of the plugin whose configurables should be listed.
    *
    * @return An array of configurables contained in the named plugin.
    * 
    * @throws InitialConfigException Issue obtaining a ConfigMgr instance for the current calling user.
    * @throws CannotAccessConfigException Issue accessing the configuration plugin.
    */
   public static IConfigurable[] getPluginConfigurables( final String configPluginName )
                                 throws InitialConfigException, CannotAccessConfigException
   {
     final String METHOD = "getPluginConfigurables";
     LOC.entering( METHOD, new Object[]{configPluginName} );
     
     if(configPluginName == null){
        LOC.debugT( METHOD, "Illegal plugin name -> null.");
        IllegalArgumentException e = new IllegalArgumentException();
        LOC.throwing( e );
        throw e;
     }

     final IConfigPlugin plugin = getConfigManager().getConfigPlugin( configPluginName );

     if( plugin == null ) {
      LOC.debugT( METHOD, "Plugin not found.");
      CannotAccessConfigException e = 
          new CannotAccessConfigException( "plugin not found: " + configPluginName );
      LOC.throwing( e );
      throw e;
     }

     // The plugin's result is returned unfiltered and may be empty.
     final IConfigurable[] result =  plugin.getConfigurables();
     LOC.exiting( METHOD, new Object[]{result} );
     return result;
   }


   /**
    * Returns all configurables included in the configplugin AND accessible via the config class.
    *
    * @param configPluginName name of the plugin whose configurables should be listed.
    * @param configClassName name of the class via which the plugin configurables are reachable.
    * @param includeSubClasses if this flag is <tt>true</tt> the subclasses are listed too.
    *
    * @return An array of configurables accessible via the corresponding filter (<i>configPluginName</i> /
    * <i>configClassName</i>).
    *
    * @throws InitialConfigException Issue obtaining a ConfigMgr instance for the current calling user.
    * @throws CannotAccessConfigException Issue accessing the configuration plugin.
    */
   public static IConfigurable[] getPluginConfigurables( final String configPluginName,
                                                         final String configClassName,
                                                         final boolean includeSubClasses )
                                 throws InitialConfigException, CannotAccessConfigException
   {
     final String METHOD = "getPluginConfigurables";
     // Guarding the call skips building the argument array and boxing the flag when path tracing
     // is off.
     if(LOC.bePath()){
         LOC.entering( METHOD, new Object[]{configPluginName, configClassName, Boolean.valueOf(includeSubClasses)} );
     }

     if( ( configPluginName == null ) || ( configClassName == null ) ){
        LOC.debugT( METHOD, "Illegal params: plugin name = " + configPluginName + ", configclass name = " + configClassName + ".");
        IllegalArgumentException e = new IllegalArgumentException();
        LOC.throwing( e );
        throw e;
     }
     
     final IConfigPlugin plugin = getConfigManager().getConfigPlugin( configPluginName );

     if( plugin == null ) {
      LOC.debugT( METHOD, "Plugin not found.");
      CannotAccessConfigException e = 
          new CannotAccessConfigException( "plugin not found: " + configPluginName );
      LOC.throwing( e );
      throw e;
     }

     // With includeSubClasses false, only configurables reached through the named class itself are
     // returned.
     final IConfigurable[] result =  plugin.getConfigurables( configClassName, includeSubClasses );
     LOC.exiting( METHOD, new Object[]{result} );
     return result;
   }


   /**
    * Provides the configurable from the named plugin assuming that there is only one configurable in this
    * named config plugin.
    *
    * @param configPluginName name of the config plugin that should have only one configurable.
    *
    * @return Returns the first configurable in the named plugin or a <i>null</i> reference if this plugin is empty.
    *
    * @throws InitialConfigException Issue obtaining a ConfigMgr instance for the current calling user.
    * @throws CannotAccessConfigException Issue accessing the configuration plugin.
    */
   public static IConfigurable getSinglePluginConfigurable( final String configPluginName )
                               throws InitialConfigException, CannotAccessConfigException
   {
     final String METHOD = "getSinglePluginConfigurable";
     LOC.entering( METHOD, new Object[]{configPluginName} );
     
     if(configPluginName == null){
        LOC.debugT( METHOD, "Illegal config plugin name -> null.");
        IllegalArgumentException e = new IllegalArgumentException();
        LOC.throwing( e );
        throw e;
     }

     final IConfigPlugin plugin = getConfigManager().getConfigPlugin( configPluginName );

     if( plugin == null ) {
      LOC.debugT( METHOD, "Plugin not found.");
      CannotAccessConfigException e = 
          new CannotAccessConfigException( "plugin not found: " + configPluginName );
      LOC.throwing( e );
      throw e;
     }

     final IConfigurable configurables[] = plugin.getConfigurables();

     // An empty plugin gives null instead of an exception.
     if( configurables.length < 1 ) {
        LOC.debugT( METHOD, "Empty list of configurable.");
        LOC.exiting( METHOD, new Object[]{null} );
      return null;
     }

     // Any further configurables are ignored: with three in the plugin, only the one at index 0 is
     // returned, in whatever order the plugin lists them.
     LOC.exiting( METHOD, new Object[]{configurables[0]} );
     return configurables[0];
   }


   /**
    * Reads if available the <tt>Properties</tt> object from the corresponding configurable.
    *
    * <p>The configurable is found via <tt>getPluginConfigurable( String, String )</tt> -> see this method for
    * more information.</p>
    *
    * @param configPluginName name of the plugin containing the configurable.
    * @param configurableName name of the configurable with the properties which should be read out.
    *
    * @return The <tt>Properties</tt> of the configurable.
    *
    * @throws InitialConfigException Issue obtaining a ConfigMgr instance for the current calling user.
    * @throws CannotAccessConfigException Issue accessing the configuration plugin or the configurable is not found.
    *
    * @see #getPluginConfigurable(String, String)
    */
   public static Properties getPluginConfigurableProperties( final String configPluginName, 
                                                             final String configurableName )
                                         throws InitialConfigException, CannotAccessConfigException
   {
       final String METHOD = "getPluginConfigurableProperties";
       LOC.entering( METHOD, new Object[]{configPluginName, configurableName} );
       
       // The names are also checked here so that the failure is traced under this method's name
       // before delegating.
       if( ( configPluginName == null ) || ( configurableName == null ) ){
          LOC.debugT( METHOD, "Illegal params: config plugin name = " + configPluginName + ", configurable = " + configurableName + ".");
          IllegalArgumentException e = new IllegalArgumentException();
          LOC.throwing( e );
          throw e;
       }

       final IConfigurable configurable = getPluginConfigurable( configPluginName, configurableName );
       
       // Converts the null from getPluginConfigurable into an exception, so this method never
       // returns null.
       if( configurable == null ) {
        LOC.debugT( METHOD, "Configurable not found.");
        CannotAccessConfigException e = 
            new CannotAccessConfigException( "configurable not found: " + configPluginName + "/" + configurableName );
        LOC.throwing( e );
        throw e;
       }
       
       final Properties result = getConfigurableProperties( configurable );
       LOC.exiting( METHOD, new Object[]{result} );
       return result;
   }


  /**
   * Adds an event listener to one or more instances of <i>IConfigUri</i> objects and the events connected to it.
   *
   * <p>If the filters are <i>null</i>, nothing is registered.</p>
   *
   * @param listener The <i>IConfigEventListener</i> instance to be registered to the
   * configuration event manager.
   * @param listenerFilters Array of filters which describes the configuration domains whose changes
   * fire events. The input values must be a valid input string for building a <i>ConfigUri</i>.
   *
   * @throws InvalidEntryException If the domain value passed by the parameter domainFilters cannot be
   * transfered to the core representation of this filter for the internal use.
   * @throws InitialConfigException Indicates that the ConfigMgr instance for the current calling user has
   * not been correctly initialized.
   */
  public static void addConfigEventListener( final IConfigEventListener listener,
                                             final String[] listenerFilters )
                     throws InitialConfigException, InvalidEntryException
  {
    final String METHOD = "addConfigEventListener";
    LOC.entering( METHOD, new Object[]{listener, listenerFilters} );
    
    // The listener is checked first, so a null listener throws even when the filters are null too.
    if (listener == null){
        LOC.debugT( METHOD, "Illegal listener -> null.");
        IllegalArgumentException e = new IllegalArgumentException();
        LOC.throwing( e );
        throw e;
    }
    
    // Only a null array is skipped silently; an empty array is still handed to the event service.
    if ( listenerFilters == null)
    {
      LOC.debugT( METHOD, "The domains (config URIs) are null.");
      LOC.exiting( METHOD );
      return;
    }
    
    // add
    Configuration.getInstance().getConfigEventServiceInstance().addConfigEventListener(listener, listenerFilters);
    LOC.exiting( METHOD );
  }


  /**
   * Deregisters the given <i>IConfigEventListener</i>.
   *
   * @param listener The <i>IConfigEventListener</i> object listening for specific configuration events
   * which should be unregistered from the config manager.
   * 
   * @throws InitialConfigException Indicates that the ConfigMgr instance for the current calling user has
   * not been correctly initialized.
   * @throws InvalidEntryException if the listener could not be removed from the manager.
  */ 
  public static void terminateListener( final IConfigEventListener listener )
                  throws InitialConfigException, InvalidEntryException
  {
    final String METHOD = "terminateListener";
    LOC.entering( METHOD, new Object[]{listener} );
       
    if (listener == null){
        LOC.debugT( METHOD, "Illegal listener -> null.");
        IllegalArgumentException e = new IllegalArgumentException();
        LOC.throwing( e );
        throw e;
    }
    
    // Goes straight to the event service of the Configuration singleton; no config manager is
    // created.
    Configuration.getInstance().getConfigEventServiceInstance().removeConfigEventListener(listener);
    LOC.exiting( METHOD );

  }


  /**
   * Converts the params in the <i>Map</i> to the corresponding <tt>Properties</tt> object.
   *
   * @param map the <i>Map</i> containing the parameters of a configurable.
   * @return A <tt>Properties</tt> instance.
   */
  private static Properties map2properties( final Map map )
  {
    final String METHOD = "map2properties";
    LOC.entering( METHOD, new Object[]{map} );
    
    Properties properties = new Properties();

    // A null map or a null key fails with a NullPointerException. Keys with the same toString()
    // collapse into one entry: for keys 1 (Integer) and "1" (String), the one iterated last wins.
    for( Iterator i = map.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry entry = (Map.Entry)i.next();
      Object key = entry.getKey();
      Object value = entry.getValue();

      // entries without a value are skipped
      if( value == null )
        continue;

      // put transformed value to the Properties object
      properties.setProperty( key.toString(), value.toString() );
    }
    
    LOC.exiting( METHOD, new Object[]{properties} );
    return properties;
  }
  
  /**
   * The lookup runs inside doPrivileged, so the permission check stops at this class and the
   * caller's own permissions do not limit it.
   */
  private static IUser getServiceUser(final String serviceUserName) throws UMException
  {
      final String METHOD = "getServiceUser";
      LOC.entering( METHOD, new Object[]{serviceUserName} );
      try
      { 
          // Checked exceptions from the lookup arrive wrapped in PrivilegedActionException;
          // runtime exceptions pass through unwrapped.
          IUser serviceUser = (IUser) AccessController.doPrivileged(new PrivilegedExceptionAction()
          {
              public Object run() throws Exception
              {
                return UMFactory.getServiceUserFactory().getServiceUser(serviceUserName);
              }
          });
          LOC.exiting( METHOD, new Object[]{serviceUser} );
          return serviceUser;
      }
      catch (PrivilegedActionException e)
      {       
          LOC.traceThrowableT( Severity.ERROR, METHOD, e );
          // The PrivilegedActionException itself is wrapped, not its inner exception, so callers
          // find the user management cause one level deeper.
          UMException ume = new UMException(e);
          LOC.throwing( ume );
          throw ume; 
      }
  }
}
