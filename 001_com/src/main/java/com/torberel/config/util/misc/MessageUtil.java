package com.torberel.config.util.misc;

import com.sap.tc.logging.Location;

import java.util.Locale;

/**
 * Utility class for Messages
 *
 */
public class MessageUtil {
    
    private static Location LOC = Location.getLocation(MessageUtil.class);
	
	/**
	 * Each thread starts with the JVM default locale on its first get and keeps its own value
	 * after a set.
	 */
	public static ThreadLocal<Locale> locale = new ThreadLocal<Locale>(){
		@Override
		protected Locale initialValue() {
			return Locale.getDefault();
		}
	};	

    /**
     * replace <  and >
     * @param s is the string in which they must be replaced
     * @return the string with replaced < and >
     */
    public static String replaceLessThanAndGreaterThan(String s) {
        final String METHOD = "replaceLessThanAndGreaterThan"; 
        LOC.entering(METHOD, new Object[] {s}); 		
        int oldPos = 0;
        // A null string makes this throw a NullPointerException.
        int pos    = s.indexOf('<');
        if(pos != -1) {
        	LOC.infoT(METHOD, "Replace '<' with '&lt;'");        	
        	StringBuffer buffer = new StringBuffer();
        
        	while(pos != -1) {
        		buffer.append(s.substring(oldPos,pos)).append("&lt;");
        		oldPos = pos + 1;
        		pos = s.indexOf('<',pos + 1);
        	}
        	buffer.append(s.substring(oldPos));
        	s = buffer.toString();
        } else {
            LOC.infoT(METHOD, "No char '<' in the specified string.");                 	
        }
        
        // The '<' pass runs first, and its "&lt;" holds no '>', so this pass only sees the
        // original '>' characters. For example, "a<b>" becomes "a&lt;b&gt;".
        pos = s.indexOf('>');
        if(pos != -1) {
        	LOC.infoT(METHOD, "Replace '>' with '&lg;'");            	
        	StringBuffer buffer = new StringBuffer();
            oldPos = 0;
        	while(pos != -1) {
        		buffer.append(s.substring(oldPos,pos)).append("&gt;");
        		oldPos = pos + 1;
        		pos = s.indexOf('>',pos + 1);
        	}
        	buffer.append(s.substring(oldPos));
        	s = buffer.toString();
        } else {
            LOC.infoT(METHOD, "No char '>' in the specified string.");                	
        }
        LOC.exiting(METHOD, new Object[] {s});         
        return s;
    }

}
