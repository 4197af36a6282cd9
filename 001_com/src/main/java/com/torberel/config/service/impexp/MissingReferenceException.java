/*
 * An import/export exception that carries the configuration URIs found missing. It keeps the array
 * for callers and folds a comma-joined list of the URIs into the exception's single parameter.
 */
package com.torberel.config.service.impexp;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.config.fwk.IConfigUri;

/** This class extend ImportExportConfigException to deal with exceptions
* related to references
 */
public class MissingReferenceException extends ImportExportConfigException {

  private static Location LOC = Location.getLocation(MissingReferenceException.class);
  
  private IConfigUri[] missingRefs = null;
  
  public MissingReferenceException(String errorId, IConfigUri[] missingRefs) {
    
    // The list has to be built by a static call because nothing may run before the super
    // constructor.
    super(errorId, new Object[] {createListOfMissingRef(missingRefs)}, (Exception)null);

    // Stores the caller's array itself; getMissingReferences returns that same reference.
    this.missingRefs = missingRefs;
  }
  
  /** returns {@link IConfigUri } array of missing references */
  public IConfigUri[] getMissingReferences() {
    return (this.missingRefs);
  }  
  
  public static String createListOfMissingRef(IConfigUri[] uris){
    
    final String METHOD = "createListOfMissingRef";
    LOC.entering(METHOD, new Object[]{uris});
    
    try{
      if (uris == null){
        LOC.infoT(METHOD, "The specified URIs are null.");
        LOC.exiting(METHOD, new Object[]{"none"});
        return "none";
      }
      else{
        LOC.infoT(METHOD, "Process the specified URIs.");
        // uris != null
        String list = null;
        for (int i = 0; i < uris.length; i++){
          // For URIs a and b the list grows from a to a,b; an empty array leaves it null, so null
          // is returned.
          list = (list == null)? uris[i].toString() : (list + "," + uris[i].toString());
        }
        
        LOC.exiting(METHOD, new Object[]{list});
        return list;
      }
    }
    catch (Exception e){
      //error
      String errMsg = "createListOfMissingRef: Error while processing the URIs.";
      LOC.traceThrowableT(Severity.ERROR, errMsg, e);
      e.printStackTrace();
      
      LOC.exiting(METHOD, new Object[]{"unknown"});
      // Any failure while joining, such as a null element, yields "unknown" instead of
      // propagating.
      return "unknown";
    }
  }
}
