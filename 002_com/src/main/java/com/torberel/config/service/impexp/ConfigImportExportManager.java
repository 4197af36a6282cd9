package com.torberel.config.service.impexp;

import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory;
import com.sap.netweaver.config.service.transport.ConfigTransportServiceLocator;
import com.sap.netweaver.config.service.transport.IConfigTransportPackage;
import com.sap.netweaver.config.service.transport.IConfigTransportService;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.config.fwk.ConfigException;
import com.torberel.config.fwk.Configuration;
import com.torberel.config.fwk.IConfigClientContext;
import com.torberel.config.fwk.IConfigPlugin;
import com.torberel.config.fwk.IMutableConfigurable;
import com.torberel.portal.prt.config.deploy.DeployInfo;
import com.torberel.portal.prt.config.deploy.Deployer;
import com.torberel.portal.prt.config.deploy.DeployerException;
import com.torberel.portal.prt.service.config.ConfigService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/** 
 * Manages the configuration import and export sessions and
 * discards them when they time out.
 */
public class ConfigImportExportManager extends Thread implements IConfigImportExportManager {

  /**
   * The prefixes let an import and an export with the same id keep separate entries in the shared
   * timestamps map, for example "imp-a" and "exp-a" for id "a".
   */
  private final static String EXPORT_TIMESTAMP_PREFIX = "exp-"; //$NON-NLS-1$
  private final static String IMPORT_TIMESTAMP_PREFIX = "imp-"; //$NON-NLS-1$

	/**
	 * max number of allowed import session (default = 1)
	 */
	private int maxImports = 1;
  
	/**
	 * max number of allowed export session (default = 1)
	 */
	private int maxExports = 1;
  
	/**
	 * timeout duration (default = 30 minutes)
	 */
	private long timeoutDuration = 1800000;
  
	/**
	 * hash contains the actual import sessions
	 */
	private Map imports = new HashMap();
  
	/**
	 * hash contains the actual export sessions
	 */
	private Map exports = new HashMap();
  
	/**
	 * hash contains all the timestamps of the import-export elements
	 */
	private Map timestamps = Collections.synchronizedMap(new HashMap());
  
	/** 
	 * hash contains all the config-archive descriptors
	 */
	private Map CAdescriptors = Collections.synchronizedMap(new HashMap());
  
	/** 
	 * hash contains all the config-archive metadata descriptors
	 */
	private Map CMAdescriptors = Collections.synchronizedMap(new HashMap());
  
  private static Location LOC = Location.getLocation(ConfigImportExportManager.class);
  
	/**
	 * Default Constructor
	 * 
	 * Reads the session limits and the timeout duration, then starts the timeout checker
	 * @throws Exception 
	 */
	public ConfigImportExportManager()  throws Exception {
    super("ConfigImportExportTimer"); //$NON-NLS-1$
    String METHOD = "ConfigImportExportManager"; //$NON-NLS-1$
    if (LOC.bePath()) {LOC.entering(METHOD); }
    
		// get the export max
		try {
			// A missing or non-numeric value falls back to 1 export session.
			maxExports = Integer.parseInt(Configuration.getInstance().getProperty("configuration.impexp.export.max", "1")); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e) {
			final String errMsg = "ConfigImportExportManager: error retrieving max-export-session : "; //$NON-NLS-1$
			LOC.traceThrowableT(Severity.ERROR, errMsg+e.getMessage(), e);
			maxExports = 1;
		}
		
    //multiple import sessions are not supported
		// get the import max 
		try {
			maxImports = Integer.parseInt(Configuration.getInstance().getProperty("configuration.impexp.import.max", "1")); //$NON-NLS-1$ //$NON-NLS-2$
      // Whatever the property holds, the import limit ends as 1. The parse only decides whether a
      // malformed value gets logged.
      maxImports = 1;
		} catch (Exception e) {
			final String errMsg = "ConfigImportExportManager: error retrieving max-import-session : "; //$NON-NLS-1$
      LOC.traceThrowableT(Severity.ERROR, errMsg+e.getMessage(), e);
			maxImports = 1;
		}
		
		//get the duration for the timeouts : default 30 mins
		try {
		  // On a parse failure, timeoutDuration keeps its field default of 1800000 ms (30
		  // minutes).
		  timeoutDuration = Long.parseLong(Configuration.getInstance().getProperty("configuration.impexp.timeout","1800000")); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e) {
			final String errMsg = "ConfigImportExportManager: error retrieving timeout-duration : "; //$NON-NLS-1$
      LOC.traceThrowableT(Severity.ERROR,errMsg+e.getMessage(), e);
		}
    
    //a duration below 3 minutes is replaced by 5 minutes
    if(timeoutDuration < 180000) {
      // For example, a configured 120000 is raised to 300000, while 200000 is kept as it is.
      final String msg = "timeout-duration too short ["+timeoutDuration+"] : minimum value is used [300000 = 5 minutes]"; //$NON-NLS-1$ //$NON-NLS-2$
      LOC.errorT(METHOD,msg);
      timeoutDuration = 300000;
    }
    
    //start the timeout checker
    setDaemon(true);
		// The thread starts only after the limits and timeout are set, because run reads
		// timeoutDuration at once. As a daemon, it does not keep the JVM alive.
		start();
    
    if (LOC.bePath()) {LOC.exiting(METHOD); }
	}
  
  /**
	 * Returns all the CA descriptors
	 * 
	 * @return the list of all CA descriptors
	 * @throws ImportExportConfigException 
	 */
  public ICAdescriptor[] getCAdescriptors() throws ImportExportConfigException {
    final String METHOD = "getCAdescriptors"; //$NON-NLS-1$
    if (LOC.bePath()) {LOC.entering(METHOD+"()", new Object[0]);}
    
    ICAdescriptor[] result = null;
    
    // Unlike getCAdescriptor, this reloads the descriptors on every call.
    synchronized (this.CAdescriptors) {
      
      //iniatilize the CA descriptors if necessary      
      this.initializeCAdescriptors();
      
      // convert the hash as an array
      result = (ICAdescriptor[])this.CAdescriptors.values().toArray(new ICAdescriptor[this.CAdescriptors.size()]);
      
      if (LOC.bePath()) {LOC.exiting(METHOD,new Object[]{result});}
    
    }
    
    return result;
  }
  
  /**
	 * Returns all the CMA descriptors
	 * 
	 * @return the list of all CMA descriptors
	 * @throws ImportExportConfigException 
	 */
  public ICMAdescriptor[] getCMAdescriptors() throws ImportExportConfigException {
    final String METHOD = "getCMAdescriptors"; //$NON-NLS-1$
    if (LOC.bePath()) {LOC.entering(METHOD+"()", new Object[0]);}

    ICMAdescriptor[] result = null;
    
    synchronized (this.CMAdescriptors) {
      
      //iniatilize the CMA descriptors if necessary 
      this.initializeCMAdescriptors();
      
      // convert the hash as an array
      result = (ICMAdescriptor[])this.CMAdescriptors.values().toArray(new ICMAdescriptor[this.CMAdescriptors.size()]);
      
      if (LOC.bePath()) {LOC.exiting(METHOD,new Object[]{result});}
      
    }
    
    return result;
  }
  
  /**
   * Returns descriptors by name
   * 
   * @return the CA descriptor
   * @throws ImportExportConfigException 
   */
  public ICAdescriptor getCAdescriptor(String name) throws ImportExportConfigException{
    final String METHOD = "getCAdescriptor"; //$NON-NLS-1$
    if (LOC.bePath()) {LOC.entering(METHOD+"(name)",new Object[]{name});}
    
    ICAdescriptor result = null;
    
    // Loading happens only while the cache is empty, so an empty archives folder triggers a reload
    // on every lookup. An unknown name returns null.
    synchronized (this.CAdescriptors) {
      
      //iniatilize the CA descriptors if necessary 
      if(this.CAdescriptors.size() == 0) this.initializeCAdescriptors();
      
      //get the requested descriptor
      result = (ICAdescriptor)this.CAdescriptors.get(name);
      
      if (LOC.bePath()) {LOC.exiting(METHOD,new Object[]{result});}
      
    }
    
    return result;
  }
  
  /**
   * Returns descriptors by name
   * 
   * @return the CMA descriptor
   * @throws ImportExportConfigException 
   */
  public ICMAdescriptor getCMAdescriptor(String name) throws ImportExportConfigException{
    final String METHOD = "getCMAdescriptor"; //$NON-NLS-1$
    if (LOC.bePath()) {LOC.entering(METHOD+"(name)",new Object[]{name});}
    
    ICMAdescriptor result = null;
    
    // An unknown name returns null.
    synchronized (this.CMAdescriptors) {
      
      //iniatilize the CMA descriptors if necessary 
      if(this.CMAdescriptors.size() == 0) this.initializeCMAdescriptors();
      
      //get the requested descriptor
      result = (ICMAdescriptor)this.CMAdescriptors.get(name);
      
      if (LOC.bePath()) {LOC.exiting(METHOD,new Object[]{result});}
      
    }
    
    return result;    
  }
  
  /**
   * TimeoutChecker
   */
  @Override
  public void run() {
    String METHOD = "run"; //$NON-NLS-1$
    if (LOC.bePath()) {LOC.entering(METHOD);}
    long sleepTime = 0;
    
    // this timer will run until interrupted
    try{
      while(true){
        try {
          //wake up on the right moment
          sleepTime = calculateSleepTime();
          if (LOC.beDebug()) { 
            final String msg = "[import-export timer] next sleep duration = "+sleepTime;
            LOC.debugT(METHOD,msg);
          }
          // calculateSleepTime returns 0 when a session is just due, and 0 is replaced by a
          // one-minute sleep. For example, a stamp 1800500 ms old with a 1800000 ms timeout gives
          // -500, which becomes 0 and then a 60000 ms sleep, so a timeout may be acted on up to a
          // minute late.
          sleep((sleepTime>0) ? sleepTime : 60000);

          //check if any timeout occured
          checkTimeouts();
        } catch (InterruptedException e){
          //expected termination
          if (LOC.beDebug()) { 
            LOC.traceThrowableT(Severity.ERROR, METHOD+": "+e.getMessage(), e);
            LOC.throwing(METHOD+": "+e.getMessage(), e);
          }
          // Rethrowing leaves the loop through the outer catch. An interrupt, as sent by
          // terminate, is the normal way this thread ends.
          throw e;
        } catch (Exception e){
          //unexpected termination
          final String errMsg = METHOD+": unexpected error in the configuration import-export timer : "; //$NON-NLS-1$
          LOC.traceThrowableT(Severity.ERROR, METHOD+": "+e.getMessage(), e);
          // This pause keeps a repeating failure from spinning the loop. An interrupt during this
          // sleep also ends the thread through the outer catch.
          sleep(60000);
        }
      }
    } catch (InterruptedException e){
      //expected termination
      final String errMsg = METHOD+": Configuration import-export timer is interrupted !";
      LOC.traceThrowableT(Severity.INFO, errMsg, e);
    } catch (Error err){
      // Errors are not logged here. They propagate and end the timer thread.
      throw err;
    } catch(Throwable t) {
      final String errMsg = METHOD+": unexpected error in Configuration import-export timer"; //$NON-NLS-1$
      LOC.traceThrowableT(Severity.ERROR, METHOD+": "+t.getMessage(), t);
    }
    
    if (LOC.bePath()) {LOC.exiting(METHOD);}
  }
  
	/**
   * Returns an array of started import sessions
   * 
   * @return all the registered import sessions
   * @exception ImportExportConfigException
   * @throws ImportExportConfigException 
	 */   
  public IConfigImport[] getImports() throws ImportExportConfigException{
    final String METHOD = "getImports"; //$NON-NLS-1$
    if (LOC.bePath()) {LOC.entering(METHOD+"()", new Object[0]);}
    
    IConfigImport[] result = null;
    
    synchronized (this.imports) {
      IConfigImport[] imports = null;
      
      try{
        //get the array of actual import sessions
        imports = (IConfigImport[])this.imports.values().toArray(new IConfigImport[this.imports.size()]);
        
        //update timestamps
        for(int i=0; i<imports.length; i++) {
          if (LOC.beDebug()) { 
            final String msg = "refreshing timestamp of ["+imports[i].toString()+"] with current time";
            LOC.debugT(METHOD,msg);
          }
          // Listing the sessions counts as an access, so every listed import has its timeout
          // pushed back.
          this.timestamps.put(IMPORT_TIMESTAMP_PREFIX+imports[i].getId(),new Long(System.currentTimeMillis()));
        }
      } catch(Exception e) {
        final String errMsg = "getImports: error accessing imports : "; //$NON-NLS-1$
        LOC.traceThrowableT(Severity.ERROR, errMsg+e.getMessage(), e);
      }

      // Callers get an empty array rather than null when the copy fails.
      result = (imports != null) ? imports  : new IConfigImport[0];
      if (LOC.bePath()) {LOC.exiting(METHOD, new Object[]{result});}
    }
    
    return result;
  }
  
	/**
   * Return the started import having given id
   * 
   * @param id
   * @return the import having the given id
   * @throws ImportExportConfigException 
	 */   
  public IConfigImport getImport(String id) throws ImportExportConfigException{
    final String METHOD = "getImport"; //$NON-NLS-1$
    if (LOC.bePath()) {LOC.entering(METHOD+"(id)",new Object[]{id});}
    
    IConfigImport imp = null;
    
    synchronized (this.imports) {
      try{
        //get the import from its id
        imp = (IConfigImport)this.imports.get(id);
        
        if(imp != null) {
          //update the timestamps
          if (LOC.beDebug()) { 
            final String msg = "refreshing timestamp of ["+imp.toString()+"] with current time";
            LOC.debugT(METHOD,msg);
          }
          // A successful lookup counts as an access and restarts this import's timeout.
          this.timestamps.put(IMPORT_TIMESTAMP_PREFIX+imp.getId(),new Long(System.currentTimeMillis()));
        }
      } catch(Exception e) {
        final String errMsg = "getImport: error accessing ["+((imp == null) ? "null_import" : imp.toString())+"] :"; //$NON-NLS-1$ //$NON-NLS-2$
        LOC.traceThrowableT(Severity.ERROR, errMsg+e.getMessage(), e);
      }

      if (LOC.bePath()) {LOC.exiting(METHOD, new Object[]{imp});}
    }
    
    return imp;
  }
  
	/**
   * Returns an array of started export sessions belonging to specified user <p>
   * Refresh the cache TimeStamp
   * 
   * @param aUser the owner of the exports   
   * @return all the registered export sessions
   * @exception ImportExportConfigException
   * @throws ImportExportConfigException 
	 */   
  public IConfigExport[] getExports(IConfigClientContext aUser) throws ImportExportConfigException{
    final String METHOD = "getExports"; //$NON-NLS-1$
    if (LOC.bePath()) {LOC.entering(METHOD+"(aUser)",new Object[]{aUser});}
    
    IConfigExport[] allExports = null;
    
    synchronized (this.exports) {
      
      try{
        //Get existing ctp ids
        Iterator exportIds = this.getCTPService().getExistingCTPIds().iterator();
        String exportId = null;
        IConfigExport newExport = null;
        
        while(exportIds.hasNext()){
          exportId = (String)exportIds.next();
          if(!this.exports.containsKey(exportId)){
            // Ids whose package is not of type "export" give null and are skipped.
            newExport = getPersistedExport(exportId,aUser);
            if(newExport != null){
              // Persisted exports added here bypass maxExports and are stamped only when first
              // loaded. Exports already cached keep their old timestamps on this path.
              this.exports.put(exportId, newExport);
              this.timestamps.put(EXPORT_TIMESTAMP_PREFIX+exportId,new Long(System.currentTimeMillis()));
            }
          }
        }
        
        // get the array of actual export sessions
        allExports = (IConfigExport[])this.exports.values().toArray(new IConfigExport[this.exports.size()]);
      } catch(ConfigException cexp) {
        LOC.traceThrowableT(Severity.ERROR, cexp.getMessage(), cexp);
        throw new ImportExportConfigException(cexp.getMessage(),cexp);
      } catch(Exception e){
        final String errMsg = "getExports: A problem occurred while accessing the exports."; //$NON-NLS-1$
        LOC.traceThrowableT(Severity.ERROR, errMsg,e);
      }
      
      if (LOC.bePath()) {LOC.exiting(METHOD,new Object[]{allExports});}
    }
    
    // A failure of the transport service reaches the caller wrapped. This is null if anything else
    // in the try block failed, unlike getImports, which falls back to an empty array.
    return allExports;
  }
  
	/**
   * Returns an array of started export sessions<br>
   * Refresh the cache TimeStamp
   * 
   * @return all the registered export sessions
   * @exception ImportExportConfigException
   * @throws ImportExportConfigException 
	 */   
  public IConfigExport[] getExports() throws ImportExportConfigException{
    final String METHOD = "getExports"; //$NON-NLS-1$
    if (LOC.bePath()) {LOC.entering(METHOD);}
    
    IConfigExport[] allExports = null;
    
    synchronized (this.exports) {
      
      try{
        // get the array of actual export sessions
        allExports = (IConfigExport[])this.exports.values().toArray(new IConfigExport[this.exports.size()]);

        //update timestamps
        for(int i=0; i<allExports.length; i++) {
          if (LOC.beDebug()) { 
            LOC.debugT(METHOD,"refreshing timestamp of ["+allExports[i].toString()+"] with current time");
          }
          // Listing counts as an access, so every cached export has its timeout restarted.
          this.timestamps.put(EXPORT_TIMESTAMP_PREFIX+allExports[i].getId(),new Long(System.currentTimeMillis()));
        }
      } catch(Exception e){
        final String errMsg = "getExports: error accessing exports : "; //$NON-NLS-1$
        LOC.traceThrowableT(Severity.ERROR, METHOD+": "+e.getMessage(), e);
      }
      
      if (LOC.bePath()) {LOC.exiting(METHOD,new Object[]{allExports});}
    }
    
    return allExports;
  }
  
	/**
   * Return the export having given id belonging to specified user
   * 
   * @param id the export identifier
   * @param aUser the owner of the export
   * @return the export having the given id
   * @throws ImportExportConfigException 
	 */   
  public IConfigExport getExport(String id,IConfigClientContext aUser) throws ImportExportConfigException{
    final String METHOD = "getExport"; //$NON-NLS-1$
    if (LOC.bePath()) {LOC.entering(METHOD+"(id, aUser)",new Object[]{id,aUser});}
    
    IConfigExport exp = null;
    
    synchronized (this.exports) {
      
      try{
        //get the export from its id
        exp = (IConfigExport)this.exports.get(id);

        if(exp != null){
          //update the timestamps
          if (LOC.beDebug()) { 
            final String msg = "refreshing timestamp of ["+exp.toString()+"] with current time";
            LOC.debugT(METHOD,msg);
          }
          this.timestamps.put(EXPORT_TIMESTAMP_PREFIX+exp.getId(),new Long(System.currentTimeMillis()));
        }else if(aUser != null) {
          //Get the persisted export
          exp = getPersistedExport(id, aUser);
          if(exp != null){
            this.exports.put(id, exp);
            this.timestamps.put(EXPORT_TIMESTAMP_PREFIX+exp.getId(),new Long(System.currentTimeMillis()));
          }
        }        
      } catch(ConfigException cexp) {
        LOC.traceThrowableT(Severity.ERROR, cexp.getMessage(), cexp);
        // Config errors reach the caller wrapped. Any other failure is only logged, and the method
        // returns exp, which may be null.
        throw new ImportExportConfigException(cexp.getMessage(),cexp);
      } catch(Exception e) {
        final String errMsg = "getExport: error accessing ["+((exp == null) ? "null_export" : exp.toString())+"]."; //$NON-NLS-1$ //$NON-NLS-2$
        LOC.traceThrowableT(Severity.ERROR, errMsg, e);
      }

      if (LOC.bePath()) {LOC.exiting(METHOD, new Object[]{exp});}
    }
    
    return exp;
  }
  
	/**
   * Return the export having given id
   * 
   * @param id the export identifier
   * @return the export having the given id
   * @throws ImportExportConfigException 
	 */   
  public IConfigExport getExport(String id) throws ImportExportConfigException{
    // A null user means only cached exports are returned. Nothing is loaded from transport.
    return getExport(id, null);
  }
  
	/**
   * Return the import
   * 
   * @param id
   * @param context
   * @param input
   * @return the Import class
   * @throws ImportExportConfigException 
	 */   
  public IConfigImport newImport(String id,IConfigClientContext context, InputStream input) throws ImportExportConfigException{
    final String METHOD = "newImport"; //$NON-NLS-1$
    if (LOC.bePath()) {LOC.entering(METHOD+"(id, context, input)",new Object[]{id,context,input});}
    
    IConfigImport result = null;
    
    synchronized (this.imports) {
      try{
        ImportExportConfigException ice = null;
        
        //action not allowed : no more import session available
        if(this.imports.size() >= this.maxImports) {
          ice = new ImportExportConfigException("imp_max_session",Integer.toString(this.maxImports)); //$NON-NLS-1$
          LOC.throwing(METHOD+": "+ice.getMessage(),ice); //$NON-NLS-1$
          throw ice;
        }

        //import id should be set
        if(id == null) {
          ice = new ImportExportConfigException("imp_id_null"); //$NON-NLS-1$
          LOC.throwing(METHOD+": "+ice.getMessage(),ice); //$NON-NLS-1$
          throw ice;
        }

        //import id should not be empty
        if(id.trim().length() == 0) {
          ice = new ImportExportConfigException("imp_id_empty"); //$NON-NLS-1$
          LOC.throwing(METHOD+": "+ice.getMessage(),ice); //$NON-NLS-1$
          throw ice;
        }

        //import context should be set
        if(context == null) {
          ice = new ImportExportConfigException("imp_context_null"); //$NON-NLS-1$
          LOC.throwing(METHOD+": "+ice.getMessage(),ice); //$NON-NLS-1$
          throw ice;
        }

        //import input should be set
        if(input == null) {
          ice = new ImportExportConfigException("imp_input_null"); //$NON-NLS-1$
          LOC.throwing(METHOD+": "+ice.getMessage(),ice); //$NON-NLS-1$
          throw ice;
        }

        //action not allowed : no concurrent import session 
        if(this.getImport(id) != null) {
          ice = new ImportExportConfigException("imp_already_exist"); //$NON-NLS-1$
          LOC.throwing(METHOD+": "+ice.getMessage(),ice); //$NON-NLS-1$
          throw ice;
        }
        
        //write the content to a file
        File archive = new File("CAtemp_"+System.currentTimeMillis()); //$NON-NLS-1$
        FileOutputStream fos = new FileOutputStream(archive);
        IConfigImportInfo status = null;
        try{
          byte[] buffer = new byte[4096];
          int read = 0;
          while((read = input.read(buffer)) != -1){
            fos.write(buffer,0,read);
          }
          fos.close();
          input.close();

          //import the archive
          status = this.importConfgArchive(archive,false);
        } finally {
          fos.close();
          //remove the temp archive
          archive.delete();
        }

        //a failed import is reported to the caller
        if(!status.getPreviewErrors().isEmpty()) {
          ice = new ImportExportConfigException("imp_failed", id, status.getPreviewErrors().toArray(new Exception[0])); //$NON-NLS-1$
          LOC.throwing(METHOD+": "+ice.getMessage(),ice); //$NON-NLS-1$
          throw ice;
        }
        
        // Nothing in this method adds to the imports map. The result is whatever is registered
        // under id after the archive import, and it may be null.
        result = this.getImport(id);
      
        if (LOC.bePath()) {LOC.exiting(METHOD,new Object[]{result});}
        
      } catch(ImportExportConfigException e) {
        if (LOC.beDebug()) { 
          LOC.traceThrowableT(Severity.ERROR, METHOD+": "+e.getMessage(), e);
          LOC.throwing(METHOD+": "+e.getMessage(), e);
        }
        throw e;
      } catch(Error err){
        throw err;
      } catch(Throwable t) {
        if (LOC.beDebug()) { 
          LOC.traceThrowableT(Severity.ERROR, METHOD+": "+t.getMessage(), t);
        }
        // Any non-Error failure, including an I/O error while copying the stream, reaches the
        // caller as imp_unexpected.
        ImportExportConfigException ice = new ImportExportConfigException("imp_unexpected",t); //$NON-NLS-1$
        if (LOC.beDebug()) { 
          LOC.throwing(METHOD+": "+ice.getMessage(),ice); //$NON-NLS-1$
        }
        throw ice;
      }
    }
    return result;
  }
  
	/**
   * Return the export
   * 
   * @param id
   * @param descriptor
   * @return the Export class
	 * @throws ImportExportConfigException on fatal exception
	 */   
  public IConfigExport newExport(String id, ICAdescriptor descriptor) throws ImportExportConfigException {
    return newExport(id,descriptor, null);
  }
  
	/**
   * Return a new export for the given user
   * 
   * @param id the export identifier
   * @param descriptor the export descriptor
   * @param owner 
   * @return the Export class
   * @throws ImportExportConfigException on fatal exception
	 */   
  public IConfigExport newExport(String id, ICAdescriptor descriptor, IConfigClientContext owner) throws ImportExportConfigException{
    final String METHOD = "newExport"; //$NON-NLS-1$
    if (LOC.bePath()) {LOC.entering(METHOD+"(id, descriptor, owner)",new Object[]{id, descriptor,owner});}
    
    IConfigExport result = null;
    
    synchronized (this.exports) {
      try{
        //action not allowed : no more export session available
        ImportExportConfigException ice = null;
        // The session limit applies only when an owner is given. Exports created without an owner
        // are never counted against maxExports here.
        if( owner != null && this.exports.size() >= this.maxExports) {
          ice = new ImportExportConfigException("exp_max_session",Integer.toString(this.maxExports)); //$NON-NLS-1$
          LOC.throwing(METHOD+": "+ice.getMessage(),ice); //$NON-NLS-1$
          throw ice;
        }

        //export id should be set
        if(id == null) {
          ice = new ImportExportConfigException("exp_id_null"); //$NON-NLS-1$
          LOC.throwing(METHOD+": "+ice.getMessage(),ice); //$NON-NLS-1$
          throw ice;
        }

        //export id should not be empty
        if(id.trim().length() == 0) {
          ice = new ImportExportConfigException("exp_id_empty"); //$NON-NLS-1$
          LOC.throwing(METHOD+": "+ice.getMessage(),ice); //$NON-NLS-1$
          throw ice;
        }

        //action not allowed : export id busy
        if(this.getExport(id,owner) != null) {
          ice = new ImportExportConfigException("exp_id_busy",id); //$NON-NLS-1$
          LOC.throwing(METHOD+": "+ice.getMessage(),ice); //$NON-NLS-1$
          throw ice;
        }

        //create the export session
        IConfigExport export = new ConfigExport(
                                                this,
                                                descriptor,
                                                id,owner);
        
        //add to the exports cache
        this.exports.put(export.getId(), export);
        if (LOC.beInfo()) {LOC.infoT(METHOD, "new export session created : ["+export.toString()+"]");} //$NON-NLS-1$ //$NON-NLS-2$

        // This lookup is what gives a new export its first timestamp, because the put above does
        // not record one. Without it, checkTimeouts only logs "no associated timestamp" for the
        // session and never expires it.
        result = this.getExport(id,owner);

        if (LOC.bePath()) {LOC.exiting(METHOD, new Object[]{result});}
        
      } catch(ImportExportConfigException e) {
        if (LOC.beDebug()) { 
          LOC.traceThrowableT(Severity.ERROR, METHOD+": "+e.getMessage(), e);
          LOC.throwing(METHOD+": "+e.getMessage(), e);
        }
        throw e;
      } catch(Error err){
        throw err;
      } catch(Throwable t) {
        if (LOC.beDebug()) { 
          LOC.traceThrowableT(Severity.ERROR, METHOD+": "+t.getMessage(), t);
        }
        ImportExportConfigException ice = new ImportExportConfigException("exp_unexpected",t); //$NON-NLS-1$
        if (LOC.beDebug()) { 
          LOC.throwing(METHOD+": "+ice.getMessage(),ice); //$NON-NLS-1$
        }
        throw ice;
      }
    }
    
    return result;
  }
  
  
  /**
   * Removes the given export session and its timestamp
   * 
   * @param export the export to remove
	 */   
  public void removeExport(IConfigExport export){
    final String METHOD = "removeExport"; //$NON-NLS-1$
    if (LOC.bePath()) {LOC.entering(METHOD+"(export)",new Object[]{export});}
    
    synchronized (this.exports) {
      try{
        // A null export fails here. The error is only logged, and nothing is removed.
        this.exports.remove(export.getId());
        this.timestamps.remove(EXPORT_TIMESTAMP_PREFIX+export.getId());
      } catch(Error err){
        throw err;
      } catch(Throwable t) {
        final String errMsg = "removeExport: unexpected error removing ["+((export == null) ? "null_export" : export.toString())+"] : "; //$NON-NLS-1$ //$NON-NLS-2$
        LOC.traceThrowableT(Severity.ERROR, errMsg+t.getMessage(), t);
      }
    }
    
    if (LOC.bePath()) {LOC.exiting(METHOD);}
  }
  
  
  /**
   * Removes the given import session and its timestamp, then reloads the descriptors
   * 
   * @param imp the import to remove
	 */   
  public void removeImport(IConfigImport imp){
    final String METHOD = "removeImport"; //$NON-NLS-1$
    if (LOC.bePath()) {LOC.entering(METHOD+"(imp)",new Object[]{imp});}
    
    synchronized (this.imports) {
      try{
        this.imports.remove(imp.getId());
        this.timestamps.remove(IMPORT_TIMESTAMP_PREFIX+imp.getId());
        //reload config archives descriptors
        this.initializeCAdescriptors();
        this.initializeCMAdescriptors();
      } catch(Error err){
        throw err;
      } catch(Throwable t) {
        final String errMsg = "removeImport: unexpected error removing ["+((imp == null) ? "null_import" : imp.toString())+"] : "; //$NON-NLS-1$ //$NON-NLS-2$
        LOC.traceThrowableT(Severity.ERROR, errMsg+t.getMessage(), t);
      }
    }
    
    if (LOC.bePath()) {LOC.exiting(METHOD);}
  }
  
  
	/**
   * Manager Termination Procedure
	 */   
  public void terminate(){
    
    final String METHOD = "terminate";
    if (LOC.bePath()) {LOC.entering(METHOD);}
    
    try{
      LOC.infoT(METHOD,"import-export manager is terminating");
      
      //terminate all import sessions
      synchronized (this.imports) {
        // The lock stays held across discarding and clearing, so no import can be added between
        // the two steps. getImports takes the same lock again, which Java allows for the thread
        // that holds it.
        IConfigImport[] imports = this.getImports();
        for(int i=0; i<imports.length; i++) {
          try{
            imports[i].discardImport();
          } catch(Exception e) {
            final String errMsg = "terminate: error terminating ["+((imports[i] == null) ? "null_import" : imports[i].toString())+"] : "; //$NON-NLS-1$ //$NON-NLS-2$
            LOC.traceThrowableT(Severity.ERROR, errMsg+e.getMessage(), e);
          }
        }
        this.imports.clear();
      }

      //terminate all export sessions
      synchronized (this.exports) {
        // The no-argument form lists only cached exports and loads nothing from transport.
        IConfigExport[] exports = this.getExports();
        for(int i=0; i<exports.length; i++) {
          try{
            exports[i].terminateExport();
          } catch(Exception e) {
            final String errMsg = "terminate: error terminating ["+((exports[i] == null) ? "null_export" : exports[i].toString())+"] :"; //$NON-NLS-1$ //$NON-NLS-2$
            LOC.traceThrowableT(Severity.ERROR, errMsg+e.getMessage(), e);
          }
        }
        this.exports.clear();
      }
      
      //remove all the timestamps
      this.timestamps.clear();
      
      //remove all the descriptors from caches
      this.CAdescriptors.clear();
      this.CMAdescriptors.clear();
      
      //stop the timeout checker
      this.interrupt();
    } catch(Error err){
      throw err;
    } catch(Throwable t) {
      final String errMsg = "terminate: error terminating the import/export manager : "; //$NON-NLS-1$
      LOC.traceThrowableT(Severity.ERROR, errMsg+t.getMessage(), t);
    }
    
    if (LOC.bePath()) {LOC.exiting(METHOD);}
  }  

  /**
   * Loads the descriptors located in /system/deployment/archives<br>
   * in order to have the actual config configuration archives descriptors
	 */   
	public void initializeCAdescriptors(){
    final String METHOD = "initializeCAdescriptors"; //$NON-NLS-1$
    if (LOC.bePath()) {LOC.entering(METHOD);}
    
    //create the new descriptors hash
    Map newDescriptors = new HashMap();
    try{
      //get the deployment archive configuration folder
      IConfigPlugin archivesPlugin = Configuration.getInstance().getConfigManager("local").getConfigPlugin("/system/deployment/archives"); //$NON-NLS-1$ //$NON-NLS-2$
    
      //system configuration not available
      if(archivesPlugin == null){
        if(Configuration.getInstance().getConfigManager("local").getConfigPlugin("/system") != null){
          final String msg = "cannot initialize CA_descriptors because the /system/deployment/archives configuration folder is not available..."; //$NON-NLS-1$
          LOC.warningT(METHOD, msg);
        }else {
          LOC.infoT(METHOD, "cannot initialize CA_descriptors because the system configuration is not available..."); //$NON-NLS-1$
        }
        if (LOC.bePath()) {
          LOC.exiting(METHOD);
        }
        // The finally block still runs on this return, so a missing archives folder leaves
        // CAdescriptors as an empty map rather than keeping the earlier entries.
        return;
      }
      
      //create the CAdescriptor for each configurable
      ICAdescriptor descriptor = null;
      IMutableConfigurable[] descriptors = archivesPlugin.getConfigurables("ConfigArchive",true); //$NON-NLS-1$
      for(int i=0; i<descriptors.length; i++){
        descriptor = new CAdescriptor(descriptors[i]);
        // If two configurables share a name, the later one replaces the earlier in the map.
        newDescriptors.put(descriptor.getName(),descriptor);
      }
      
    }catch (ImportExportConfigException e) {
      final String errMsg = "initializeCAdescriptors: import/export error while initializing the  CAdescriptors : "; //$NON-NLS-1$
      LOC.traceThrowableT(Severity.ERROR, errMsg+e.getMessage(), e);
    }catch(Error err){
      throw err;
    }catch(Throwable t){
      final String errMsg = METHOD+": import/export error while initializing the  CAdescriptors : "; //$NON-NLS-1$
      LOC.traceThrowableT(Severity.ERROR, errMsg+t.getMessage(), t);
    }finally{
      //update the actual descriptors map, keeping the map whose monitor the lookups hold
      synchronized (this.CAdescriptors) {
        this.CAdescriptors.clear();
        this.CAdescriptors.putAll(newDescriptors);
      }
    }
    
    if (LOC.bePath()) {LOC.exiting(METHOD);}
	}

  /**
   * Hook for the config metadata archives descriptors; currently loads nothing
   */   
  protected void initializeCMAdescriptors(){
    final String METHOD = "initializeCMAdescriptors"; //$NON-NLS-1$
    if (LOC.bePath()) {LOC.entering(METHOD);}
    
    Map newDescriptors = new HashMap();

    if (LOC.bePath()) {LOC.exiting(METHOD);}
  }
	
  
  /** 
   * Calculate the right sleep time between timeouts 
   * 
   * @return the sleep time in milliseconds
   */   
  private final long calculateSleepTime(){
    final String METHOD = "calculateSleepTime"; //$NON-NLS-1$
    if (LOC.bePath()) {LOC.entering(METHOD+"()", new Object[]{});}
    
    try{
      long currentTime = System.currentTimeMillis();
      long older = currentTime;
      long current = 0;
      
      //find the older timestamp
      Iterator iter = new Vector(this.timestamps.values()).iterator();
      while(iter.hasNext()){
        current = ((Long)iter.next()).longValue();
        older = (current < older) ? current : older;
      }

      //calculate the sleep time from the older one
      long sleepTime = this.timeoutDuration - (currentTime - older);
      
      //make sure the sleep time is not negative of greater than the timeout duration
      if(sleepTime < 0 || sleepTime > this.timeoutDuration){
        
        //at the boundaries 
        if(sleepTime >= -1000){
          if (LOC.bePath()) {LOC.exiting(METHOD, new Object[]{new Long(0)});}
          return 0;
        }
        
        //unexpected value
        if(LOC.beWarning()) { 
          final String msg = "unexpected sleep-time value [sleep-time:"+sleepTime+"] [older:"+older+"] [current:"+currentTime+"] [max:"+this.timeoutDuration+"]";
          LOC.warningT(METHOD,msg);
        }
      }else{
        if (LOC.bePath()) {LOC.exiting(METHOD, new Object[]{new Long(sleepTime)});}
        return sleepTime;
      }
    } catch(Exception e){
      final String errMsg = "calculateSleepTime: [config import-export] error calculating the sleep time : "; //$NON-NLS-1$
      LOC.traceThrowableT(Severity.ERROR, errMsg+e.getMessage(), e);
    }
    
    if (LOC.bePath()) {LOC.exiting(METHOD, new Object[]{new Long(this.timeoutDuration)});}
    
    return this.timeoutDuration;
  }
  
  /**
   * Discards the import and export sessions that have timed out
   */   
  private final void checkTimeouts(){
    final String METHOD = "checkTimeouts"; //$NON-NLS-1$
    if (LOC.bePath()) {LOC.entering(METHOD);}
    
    try{

      // a configuration archive is timeouted when it has not be accessed after the 
      // duration of the timeout-duration
      Long timestamp = null;
      long currentTime = System.currentTimeMillis();  
      
      IConfigImport[] imports = null;
      IConfigExport[] exports = null;

      //check the timeout on all import sessions 
      if(this.imports.size() > 0){
        
        // The size check outside the lock is only a quick skip. Sessions are expired from a
        // snapshot taken under the lock, so the lock is not held while discardImport runs, and a
        // session removed meanwhile may still be checked.
        synchronized(this.imports){
          //create a copy of the actual imports to allow timeout checking
          imports = (IConfigImport[])this.imports.values().toArray(new IConfigImport[this.imports.size()]);
        }
        
        for(int i=0; i<imports.length; i++){
          
          //get the timestamp as the last access
          timestamp = (Long)this.timestamps.get(IMPORT_TIMESTAMP_PREFIX+imports[i].getId());
          
          if (LOC.beDebug()) {
            final String msg = "check timeout on ["+imports[i]+"] [timestamp:"+((timestamp == null) ? "null" : timestamp.toString())+"]";
            LOC.debugT(METHOD,msg);
          }

          //check the timeout
          if(timestamp == null){
            if (LOC.beWarning()) {
              final String msg = "["+imports[i].toString()+"] has no associated timestamp !";
              LOC.warningT(METHOD, msg);
            }
          }else if(currentTime - timestamp.longValue() > this.timeoutDuration){
            LOC.errorT(METHOD, "["+imports[i].toString()+"] timeout !"); //$NON-NLS-1$
            imports[i].discardImport();
          }
        }
      }

      //check the timeout on all export sessions 
      if(this.exports.size() > 0){
        
        synchronized(this.exports){
          //create a copy of the actual exports to allow timeout checking
          exports = (IConfigExport[])this.exports.values().toArray(new IConfigExport[this.exports.size()]);
        }
        
        for(int i=0; i<exports.length; i++){
          
          //get the timestamp as the last access
          timestamp = (Long)this.timestamps.get(EXPORT_TIMESTAMP_PREFIX+exports[i].getId());

          if (LOC.beDebug()) {
            final String msg = "check timeout on ["+exports[i]+"] [timestamp:"+((timestamp == null) ? "null" : timestamp.toString())+"]"; 
            LOC.debugT(METHOD,msg);
          }
          
          if(timestamp == null){
            LOC.errorT(METHOD, "["+exports[i].toString()+"] has no associated timestamp !"); //$NON-NLS-1$ //$NON-NLS-2$
          }else if(currentTime - timestamp.longValue() > this.timeoutDuration){
            if (LOC.beWarning()) {
              LOC.warningT(METHOD, "["+exports[i].toString()+"] timeout !"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            exports[i].terminateExport();
          }
        }
      }
    }catch(Exception e){
      final String errMsg = "checkTimeouts: [config import-export] error checking timeouts :"; //$NON-NLS-1$
      LOC.traceThrowableT(Severity.ERROR, METHOD+": "+e.getMessage(), e);
    }

  }
  
  /**
   * Get an export from the ctp services
   * 
   * @param id the export ctp id
   * @param user the owner of the export
   * @return the persisted export, or null if there is none
   * @throws Exception
   */   
  private IConfigExport getPersistedExport(String id, IConfigClientContext user) throws Exception {
    final String METHOD = "getPersistedExport"; //$NON-NLS-1$
    if (LOC.bePath()) {LOC.entering(METHOD+"(id, aUser)",new Object[]{id,user});}
    
    IConfigExport result = null;

    //get the persisted export
    IConfigTransportPackage ctp = getCTPService().getCTP(id,user);
    
    //create the export from persisted one
    if(ctp != null){
      // Only packages whose "type" parameter equals "export" become sessions. A missing or
      // different type yields null.
      String type = (String)ctp.getParameters().get("type"); //$NON-NLS-1$
      if("export".equals(type)) { //$NON-NLS-1$
        result = new ConfigExport(this, new CAdescriptor(id), id, ctp);
      }
    }
    
    if (LOC.bePath()) {LOC.exiting(METHOD, new Object[]{result});}
    
    return result;
  }
  
  /**
   * Returns the reference to the ctp service
   * @return IConfigTransportService
   * @throws ConfigException
   */
  protected static IConfigTransportService getCTPService() throws com.torberel.config.fwk.ConfigException{
    return ConfigTransportServiceLocator.getInstance(true);
  }
  
	/**
   * import Configuration Archive<p>
   * This method receives a File object pointing to a ConfigArchive to import<br>
	 * 
   * @param configArchive
   * @return IConfigImportInfo a status interface object
   */   
  public IConfigImportInfo importConfgArchive(File configArchive, boolean isPreview) throws ConfigException {

  	final String subloc = "importConfgArchive(File, boolean)";
  	  
  	ConfigurationHandlerFactory configFactory = ConfigService.getConfigService().getApplicationServiceContext().getCoreContext().getConfigurationHandlerFactory(); 
  	ConfigurationHandler handler = null;
  	Deployer deployer = null;
  	DeployInfo info = null;
  	ConfigImportInfo resume = new ConfigImportInfo();
  	  
  	try{
      // deploy file
      handler = configFactory.getConfigurationHandler();
      deployer = new Deployer(handler, null);
      info = deployer.importConfigurationArchive(configArchive, isPreview);
      resume = new ConfigImportInfo(info);
      // get warnings
      resume.extractImportInformation();
    } catch (ConfigurationException e) {
  	  resume.addImportException(e);
      LOC.errorT(subloc, "Configuration exception: : " + e.getMessage(), new Object[] { e });
    } catch (DeployerException e) {
      resume.addImportException(e);
      LOC.errorT(subloc, "Deployer Exception: " + e.getMessage(), new Object[] { e });
    } finally {
      // The handler is closed on every path. It stays null only when getting it from the factory
      // failed.
      if (handler != null) {
        try {
          // Close all leftovers
          handler.closeAllConfigurations();
        } catch (ConfigurationException e) {
          // close configs in finally clause
          LOC.errorT(subloc, "Error closing all configurations in finally clause: " + e.getMessage(), new Object[] { e });
        }
      }
    }

    // Only configuration and deployer exceptions are caught here. Any other exception propagates
    // after the finally block has closed the handler.
    return resume;
  }
  
}
