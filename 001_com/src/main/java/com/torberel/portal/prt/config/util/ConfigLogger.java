package com.torberel.portal.prt.config.util;

import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

/**
 * The <code>ConfigLogger</code> is a utility class that provides
 * convenient methods to log messages. 
 *
 */
public final class ConfigLogger  {
    
    public final static String AUDIT_CATEGORY = "/Applications/Common/Configuration";

    /**
     * audit() writes to this category constant; AUDIT_CATEGORY is only a public name and is not
     * used for the lookup here.
     */
    private final static Category auditCategory = Category.APPS_COMMON_CONFIGURATION;
    /**
     * Get a user defined location from a class
     * */
    private static final Location getLocation(Class aClass) {
		return Location.getLocation(aClass);
    }
    
    /**
	 * Get a location from a class name; falls back to this class
	 * if no class name is given.
	 * */
    private static final Location getLocation(String className) {
		// A null class name falls back to this class's location.
		if(className == null) {
			className = ConfigLogger.class.getName();
		}
	return Location.getLocation(className);
    }
    /**
	 * Logs a message and an exception as severe/fatal log message
	 *
	 * @param aClass
	 *            the calling class
	 * @param message
	 *            a short description of the failure situation
	 * @param t
	 *            the exception causing the log
	 */

	public final static void logSevere(Class aClass, String message,
			Throwable t) {
		if (t == null) {
			// Without a throwable the message goes to the message-only overload, which writes at
			// error severity, not fatal.
			logSevere(aClass, message);
		} else {
			Location location = ConfigLogger.getLocation(aClass);
			if (location != null) {
				boolean logIt = false;
				// The entry is written only when the location is enabled for fatal severity.
				if (location.beFatal()) {
					logIt = true;
				}
				if (logIt) {					
					location.traceThrowableT(Severity.FATAL, message, t);
				}
			} else {
				// Only the throwable overloads fall back to System.err when there is no location;
				// the message-only overloads then write nothing.
				System.err.println(message);
				t.printStackTrace(System.err);
			}
		}
	}

	
	/** log a access information 
	 *  e.g. "create service xxxxx"
	 *  @param message 
	 *  @param aClass class which is saved in log if you read the log   
	 */
    public static final void audit( Class aClass, String message ) {
    	 // Checking first skips the location lookup when info is disabled for the audit category.
    	 if ( auditCategory.beInfo()) {
			// The category decides whether the entry is written; the class location only marks
			// where it came from.
			auditCategory.infoT( ConfigLogger.getLocation(aClass),message);
    	 }

    }
    /**
	 * Logs a severe message as error message
	 *
	 * @param aClass
	 *            the calling class
	 * @param message
	 *            a short description of the failure situation
	 */

    public final static void logSevere(Class aClass, String message ) {
    	// Despite the name, this writes at error severity. It is also the path logSevere takes
    	// when no throwable is given.
    	Location location = ConfigLogger.getLocation(aClass);
    	if(location != null) {
    		if(location.beError()) {
    			location.errorT(message);
    		}
    	}
    }

    /**
	 * Logs a message as error message
	 *
	 * @param aClass
	 *            the calling class
	 * @param message
	 *            a short description of the failure situation
	 */
    public static final void logError( Class aClass, String message ) {
    	Location location = ConfigLogger.getLocation(aClass);
    	if(location != null) {
    		if(location.beError()) {
    			location.errorT(message);
    		}
    	}
    }
    
    /**
	 * Logs a message and an exception as error message
	 *
	 * @param aClass
	 *            the calling class
	 * @param message
	 *            a short description of the failure situation
	 * @param t
	 *            the exception causing the log
	 */

    public final static void logError(Class aClass, String message, Throwable t) {
        if(t == null) {
            // With no throwable this behaves exactly like logError(Class, String), including
            // writing nothing when there is no location.
            logError(aClass,message);
        } else {
        	Location location = ConfigLogger.getLocation(aClass);
        	if(location != null) {
        		boolean logIt = false;
        		if(location.beError()) {
        			logIt = true;
        		}
        		if(logIt) {
        			location.traceThrowableT(Severity.ERROR,message,t);
        		}
        	} else {
        		System.err.println(message);
        		t.printStackTrace(System.err);
        	}

        }
    }
    /**
	 * Logs a message as warning message
	 *
	 * @param aClass
	 *            the calling class
	 * @param message
	 *            a short description of the failure situation
	 */

	public final static void logWarning(Class aClass,String message) {
		Location location = ConfigLogger.getLocation(aClass);
		if (location != null) {
			if (location.beWarning()) {
				location.warningT(message);
			}
		}

	}
	/**
	 * Logs a message and an exception as warning message
	 *
	 * @param aClass
	 *            the calling class
	 * @param aMessage
	 *            a short description of the failure situation
	 * @param t
	 *            the exception causing the log
	 */

	public final static void logWarning(Class aClass, String aMessage,
			Throwable t) {
		if (t == null) {
			// With no throwable this behaves exactly like logWarning(Class, String).
			logWarning(aClass, aMessage);
		} else {
			Location location = ConfigLogger.getLocation(aClass);
			if (location != null) {
				boolean logIt = false;
				if (location.beWarning()) {
					logIt = true;
				}
				if (logIt) {
					location.traceThrowableT(Severity.WARNING, aMessage, t);
				}
			} else {
				System.err.println(aMessage);
				t.printStackTrace(System.err);
			}
		}
	}
		
	/** logs a message as an information.
	 * @param aClass location of class
	 * @param message message which must be logged  
	 */
	public final static void logInfo(Class aClass, String message) {
		Location location = ConfigLogger.getLocation(aClass);
		if (location != null) {
			if (location.beInfo()) {
				location.infoT(message);
			}
		}
	}
	
	/** logs a message as an information.
	 * @param aClass location of class
	 * @param m1 message which must be logged print method of object class is used  
	 */
    public final static void logInfo( Class aClass, Object m1) {
        Location location = ConfigLogger.getLocation(aClass);
        if(location != null) {
            if(location.beInfo()) {
                // A null m1 throws here, but only when info is enabled.
                location.infoT(m1.toString());
            }
        }
    }
    /** Logs the non-null parts of data together as one information message.
     * 
     */
    private final static void logInfo( Location location, Object[] data) {
        // if info is not relevant the logger methods are not executed
        // and also the String concatenation
        if(location.beInfo()) {
            // we compose one message because it is easier for the reader
            // to recognize all information together with date and
            // log header which consumes a lot of place
            StringBuffer buf = new StringBuffer(500);
            // The parts are joined with no separator and null parts are dropped. For example,
            // {"id=", null, 7} gives "id=7".
            for (int i = 0; i < data.length; i++) {
                if(data[i] != null){
                    buf.append(data[i]);
                }
            }
            // log message
            location.infoT(buf.toString());
        }
    }
    /** logs a message as an information.
     * @param aClass location of class
     * @param m1 message which must be logged print method of object class is used
     * @param m2
     */
    public final static void logInfo( Class aClass, Object m1, Object m2) {
        Location location = ConfigLogger.getLocation(aClass);
        // The parts array is built even when info is disabled; the enabled check happens in the
        // shared helper.
        logInfo( location, new Object[] {m1,m2});
    }
    
    /** logs a message as an information.
     * @param aClass location of class
     * @param m1 message which must be logged print method of object class is used
     * @param m2
     * @param m3
     */
    public final static void logInfo( Class aClass, Object m1, Object m2, Object m3) {
        Location location = ConfigLogger.getLocation(aClass);
        logInfo( location, new Object[] {m1,m2,m3});
    }
    
    /** logs a message as an information.
     * @param aClass location of class
     * @param m1 message which must be logged print method of object class is used
     * @param m2
     * @param m3
     * @param m4
     */
    public final static void logInfo( Class aClass, Object m1, Object m2, Object m3, Object m4) {
        Location location = ConfigLogger.getLocation(aClass);
        logInfo( location, new Object[] {m1,m2,m3,m4});
    }
    
    /** logs a message as an information.
     * @param aClass location of class
     * @param m1 message which must be logged print method of object class is used
     * @param m2
     * @param m3
     * @param m4
     * @param m5
     */
    public final static void logInfo( Class aClass, Object m1, Object m2, Object m3, Object m4, Object m5) {
        Location location = ConfigLogger.getLocation(aClass);
        logInfo( location, new Object[] {m1,m2,m3,m4,m5});
    }
    
    /** logs a message as an information.
     * @param aClass location of class
     * @param m1 message which must be logged print method of object class is used
     * @param m2
     * @param m3
     * @param m4
     * @param m5
     * @param m6
     */
    public final static void logInfo( Class aClass, Object m1, Object m2, Object m3, Object m4, Object m5, Object m6) {
        Location location = ConfigLogger.getLocation(aClass);
        logInfo( location, new Object[] {m1,m2,m3,m4,m5,m6});
    }
    
    /** logs a message as an information.
     * @param aClass location of class
     * @param m1 message which must be logged print method of object class is used
     * @param m2
     * @param m3
     * @param m4
     * @param m5
     * @param m6
     * @param m7
     */
    public final static void logInfo( Class aClass, Object m1, Object m2, Object m3, Object m4, Object m5, Object m6, Object m7) {
        Location location = ConfigLogger.getLocation(aClass);
        logInfo( location, new Object[] {m1,m2,m3,m4,m5,m6,m7});
    }

    /** logs a message as a debug message (written with info severity).
	 * @param aClass location of class
	 * @param m1 message which must be logged print method of object class is used  
	 */
    public final static void logDebug( Class aClass, Object m1) {
        Location location = ConfigLogger.getLocation(aClass);
        if(location != null) {
            if(location.beDebug()) {
				// Gated on debug, but written with info severity.
				location.infoT(m1.toString());
            }
        }
    }

    /** logs a message as a debug message (written with info severity).
	 * @param aClass location of class
	 * @param m1 message which must be logged print method of object class is used  
	 * @param m2
     */
    public final static void logDebug( Class aClass, Object m1, Object m2) {
        Location location = ConfigLogger.getLocation(aClass);
        if(location != null) {
            if(location.beDebug()) {
				// Both parts must be non-null; they are joined with no separator.
				location.infoT(m1.toString() + m2.toString());
            }
        }
    }
    /**
     * log fatal (severe) message with the available logging API.
     *
     */
	public final static void logFatal(Class aClass, String aMessage, Throwable aThrowable) 
	{
		Location location = ConfigLogger.getLocation(aClass);
		if(location != null) {
		    // There is no enabled check and no System.err fallback here, and a null throwable is
		    // passed on unchanged.
		    location.traceThrowableT(Severity.FATAL,aMessage,aThrowable);
		}
    }

}
