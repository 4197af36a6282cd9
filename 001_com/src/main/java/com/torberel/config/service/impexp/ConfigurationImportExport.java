/*
 * Lazily builds one shared import/export manager and tears it down on request. getInstance and
 * terminate are both synchronized on the class and share the static instance field. getInstance
 * calls initialize only while that field is null. initialize loads a fixed implementation class by
 * name and calls its no-argument constructor, but only when the "local" configuration reports
 * itself initialized. terminate reflectively calls the manager's own no-argument terminate method
 * and then clears the field, so the next getInstance builds a fresh manager.
 */
package com.torberel.config.service.impexp;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.config.fwk.ConfigException;
import com.torberel.config.fwk.Configuration;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ConfigurationImportExport {
   
   private static Location LOC = Location.getLocation(ConfigurationImportExport.class);
   /**
    * Null until the first successful initialize, and null again after a terminate that completes
    * normally; guarded by the class lock of the two synchronized methods.
    */
   private static IConfigImportExportManager instance = null;
     
   
   /** returns the ConfigImportExportManager instance 

   @return instance the (unique) ConfigImportExportManager Instance */
   public static synchronized IConfigImportExportManager 
    getInstance() throws Exception{
   
     final String METHOD = "getInstance";

     if (instance == null) { 
       // instanciate the singleton
       LOC.infoT(METHOD,"First initialization of the ConfigImportExportManager instance");
      
       // If initialize throws, instance is still null, so the exception reaches the caller and the
       // next call tries again.
       initialize();
     } 
     else {
       // get the singleton
       LOC.infoT(METHOD,"The ConfigImportExportManager instance is available.");
     }
    
     LOC.exiting(METHOD,new Object[]{instance});

     return( instance);
   }

   
   /** terminates the current instance of the ImportExportManager
   */
   public static synchronized void terminate() {
      final String METHOD = "terminate";

      LOC.entering(METHOD);
      
      try {
        if(instance != null){
          LOC.infoT(METHOD,"The instance is available.");
          // getDeclaredMethod finds only a method declared on the concrete class itself, not one
          // it inherits; if the lookup throws, the Throwable handler below logs it and instance
          // stays set.
          Method terminateMethod = instance.getClass().getDeclaredMethod("terminate");
          if(terminateMethod != null){
            LOC.infoT(METHOD,"The terminate method was founf successfully. Invoke it.");
            terminateMethod.invoke(instance);
          }
          else {
            LOC.warningT(METHOD,"No terminate() method found on the import-export manager!");
          }
                  
          // Reached only after invoke returned normally; if the call threw, the handlers log it
          // and instance is left in place.
          instance = null;
        }
        else {
          LOC.infoT(METHOD,"The instance is null.");
        }
      }
      catch (InvocationTargetException ite) {
        // Errors raised inside the manager's terminate are rethrown as they are; any other cause
        // is only logged.
        if (ite.getTargetException() instanceof Error) {
          throw (Error) ite.getTargetException();
        }
        String errMsg = "terminate: error terminating the import/export manager";
        LOC.traceThrowableT(Severity.ERROR, errMsg, ite.getTargetException());
      } 
      catch (Error err) {
        throw err;
      } 
      catch (Throwable t) {
        String errMsg = "terminate: error terminating the import/export manager";
        LOC.traceThrowableT(Severity.ERROR, errMsg, t);
      }
      
      LOC.exiting(METHOD);
   }

   
   /** sets the parameters and creates a IConfigImportExportManager instance
   */
   private static void initialize() throws Exception {
     final String METHOD = "initialize";

     LOC.entering(METHOD);
     String className = "com.torberel.config.service.impexp.ConfigImportExportManager";
     try {
        // Without an initialized local configuration no manager is built, and a ConfigException is
        // thrown instead.
        if( Configuration.getInstance().isInitialized("local")){
          // get implementation class name
          LOC.infoT(METHOD,"Retrieve class implementation to instanciate.");
          // retieve the implementation
          Class implclass = Configuration.getInstance().getClass().forName(className);
          // prepare the parameters for constructor
          LOC.infoT(METHOD,"Prepare the parameters for constructor.");
          // The implementation must have a no-argument constructor and must implement
          // IConfigImportExportManager; otherwise the generic handler below wraps the failure in a
          // ConfigException.
          Constructor cons = implclass.getDeclaredConstructor();
          // construct a ConfigurationImportExport instance
          LOC.infoT(METHOD,"Construct the instance.");
          instance = (IConfigImportExportManager) cons.newInstance();
        }
        else {
          // configuration is not initialized
          LOC.debugT(METHOD, "Local configuration is not initialized!");
          ConfigException ce = new ConfigException(
            "cannot access configuration import/export as local configuration is not initialized!");
          
          LOC.throwing(ce);
          throw ce;
        }
     }
     catch (InvocationTargetException e) {
        String msg = "unable to instanciate the ConfigImportExportManager singleton [" +
          className + "]";
        String errMsg = "initialize: " + msg;
        
        LOC.traceThrowableT(Severity.ERROR, errMsg, e);
        ConfigException ce =
          new ConfigException(
          msg + " : " + e.getTargetException().toString(), e);
        LOC.throwing(ce);
        throw ce;
     } 
     catch (ConfigException e) {
        // Catches the ConfigException thrown above, or one raised by Configuration, and rethrows
        // it unchanged instead of letting the generic handler wrap it.
        String errMsg = "initialize: local configuration not initialized";
        
        LOC.traceThrowableT(Severity.ERROR, errMsg, e);
        LOC.throwing(e);
        throw e;
     } 
     catch (Exception e) {
        String msg = "unable to find the ImportExportManager implementation [" +
          className + "]";
        String errMsg = "initialize: " + msg;
        
        LOC.traceThrowableT(Severity.ERROR, errMsg, e);
        ConfigException ce = 
          new ConfigException( msg + " : " + e.toString(), e);
        LOC.throwing(ce);
        throw ce;
     }
     
     // Only reached on success, since every handler above rethrows.
     LOC.exiting(METHOD);
   }
   
}
