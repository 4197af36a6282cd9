package com.sap.netweaver.config.service.transport;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.config.fwk.ConfigException;
import com.torberel.config.fwk.Configuration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Main responsibilities of this class are: loading the implementation that is needed to provide the Java API
 * for transport services.
 *
 */
public class ConfigTransportServiceLocator
{
  /**
   * The implementation is named only as a string and loaded by reflection, so this class compiles
   * without it. Moving or renaming that class requires changing this string.
   */
  private static final String   className       = "com.sap.netweaver.config.service.transport.ConfigTransportService";
  /**
   * One cached instance per mode. Each stays null until the first successful initialize for that
   * mode, and a failed initialize leaves it null, so a later call retries.
   */
  private static IConfigTransportService explicitInstance = null;
  private static IConfigTransportService implicitInstance = null;

  private static final Location LOC             = Location.getLocation( ConfigTransportServiceLocator.class );


  /**
   * Returns an instance of the Configuration Transport Package Service (CTPS). If needed, the service is
   * initialized; one instance is kept for each mode (explicit or implicit).
   *
   * @param useExplicitMode Indicates whether the explicit export/import mode is enabled.
   * @return The Configuration Transport Service instance.
   * @throws ConfigException Issue while retreiving the instance.
   */
  public static synchronized IConfigTransportService getInstance( boolean useExplicitMode ) throws ConfigException
  {
    // The method is static synchronized, so the null check and the assignment below run under the
    // class lock, and at most one instance is created per mode.
    final String METHOD = "getInstance";
    LOC.entering( METHOD, new Object[]{ Boolean.valueOf(useExplicitMode) } );

    if (useExplicitMode) {
      LOC.infoT( METHOD, "In explicit mode" );

      if (explicitInstance == null) {
        LOC.infoT( METHOD,
            "Initialize the ConfigTransportService explicit instance." );
        explicitInstance = initialize( useExplicitMode );
      }
      else{
        LOC.infoT( METHOD,
            "The ConfigTransportService explicit instance is available." );
      }
      LOC.exiting( METHOD, new Object[]{ explicitInstance } );
      return explicitInstance;
    }
    else {
      LOC.infoT( METHOD, "In implicit mode" );

      if (implicitInstance == null) {
        LOC.infoT( METHOD,
            "Initialize the ConfigTransportService implicit instance." );
        implicitInstance = initialize( useExplicitMode );
      }
      else{
        LOC.infoT( METHOD,
            "The ConfigTransportService implicit instance is available." );
      }
      LOC.exiting( METHOD, new Object[]{ implicitInstance } );
      return implicitInstance;
    }
  }


  /**
   * Initializes the ConfigTransportService implementation according to the given mode (explicit or not).
   *
   * @param useExplicitMode Indicates whether the explicit export/import mode is enabled.
   * @return The Configuration Transport Service instance.
   * @throws ConfigException Issue while retrieving the instance.
   */
  private static synchronized IConfigTransportService initialize( boolean useExplicitMode ) throws ConfigException
  {
    final String METHOD = "initialize";
    LOC.entering( METHOD, new Object[]{ Boolean.valueOf(useExplicitMode) } );
    // Access is refused until the "local" config manager is initialized. Nothing is cached on this
    // path, so a call made after initialization succeeds.
    try {

      // check if local ConfigMgr instance is already initialized
      if (!Configuration.getInstance().isInitialized( "local" )) {

        // NOT initialized -> tell the client, that this might be too early
        // -> the ConfigMgr has to be initialized at first

        LOC.infoT( METHOD,
            "The local configuration is not initialized." );  

        ConfigException e = new ConfigException(
            "The Configuration Transport Service cannot be accessed when the configuration is not initialized.");

        LOC.throwing( e );
        throw e;
      }

      // load the class
      Class implclass = Class.forName( className );

      // get method Object
      final Method method = implclass.getDeclaredMethod( "getInstance",
                                                         new Class[] {Boolean.class} );

      // The implementation must declare a static getInstance taking the wrapper type Boolean, not
      // boolean; otherwise getDeclaredMethod fails and the generic catch reports that the
      // implementation cannot be found. A result that does not implement the interface fails the
      // cast the same way.
      IConfigTransportService result = (IConfigTransportService) method.invoke( implclass,
                                                                                new Object[]{Boolean.valueOf(useExplicitMode)} );
      LOC.exiting( METHOD, new Object[]{result} );
      return result;

    }
    catch( InvocationTargetException e ) {

      // Reached when the implementation's own getInstance threw; the underlying exception is added
      // to the message.
      String errMsg = "Unable to instanciate the ConfigTransportService object [" + className + "]";

      LOC.traceThrowableT( Severity.ERROR, METHOD + ": " + errMsg, e );

      ConfigException ce =
          new ConfigException( errMsg + " : " + e.getTargetException().toString(), e );

      LOC.throwing( ce );
      throw ce;

    } catch ( ConfigException e ) {
        
        // This must stay before catch (Exception) so that the "not initialized" ConfigException is
        // rethrown as it is rather than wrapped a second time.
        LOC.traceThrowableT( Severity.ERROR, METHOD, e );
      LOC.throwing( e );
      throw e;

    } catch( Exception ex ) {

      String errMsg = "Unable to find the ConfigTransportService implementation [" + className + "]";

      LOC.traceThrowableT( Severity.ERROR, METHOD + ": " + errMsg, ex );

      ConfigException ce =
          new  ConfigException( errMsg + " : " + ex.toString(), ex );

      LOC.throwing( ce );
      throw ce;
    }
  }
}
