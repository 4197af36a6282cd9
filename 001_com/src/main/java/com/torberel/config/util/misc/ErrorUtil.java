/*
 * Joins error texts into a single message and chooses which error text to return. Each method
 * traces its entry, its chosen branch and its exit to this class's logging location.
 */
package com.torberel.config.util.misc;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

public class ErrorUtil {
	
	private static Location LOC = Location.getLocation(ErrorUtil.class);
	
	public static final String getMsgFromErrorsList (Vector errorTexts) {
		return getMsgFromErrorsList(errorTexts, "\n");
	}
	
	/**
	 * Skips null elements and puts the separator only between appended items, so ["a", null, "b"]
	 * with "; " gives "a; b". Returns null rather than an empty string when the list is null or
	 * holds only nulls.
	 */
	public static final String getMsgFromErrorsList (Vector errorTexts, String separator) {
		final String METHOD = "getMsgFromErrorsList";
		LOC.entering(METHOD, new Object[] {errorTexts, separator}); 
		StringBuffer finalText = new StringBuffer();
		if (errorTexts != null) {
			LOC.infoT(METHOD, "Error messages available - parse them.");
			Enumeration e = errorTexts.elements();
			while (e.hasMoreElements()) {
				Object next = e.nextElement();
				if (next != null) {
					if (finalText.length() > 0) {
						finalText.append(separator);
					}
					finalText.append(next);
				}
			}
		} else {
			LOC.infoT(METHOD, "No error messages .");			
		}
		String result = (finalText.length() == 0) ? null : finalText.toString();
		LOC.exiting(METHOD, new Object[] {result}); 
		return result;
	}

	public static final String getErrorTextBundle(java.util.Locale locale, String excFormattedText, String excMessage, String p_def)
	{
        final String METHOD = "getErrorTextBundle";
        LOC.entering(METHOD, new Object[] {locale, excFormattedText, excMessage, p_def}); 				   
		String errorMsg = null;
		try
		{
			if (locale == null)
			{
				LOC.infoT(METHOD, "The locale is null - use the default locale.");
				locale = java.util.Locale.getDefault();
			} else {
				LOC.infoT(METHOD, "The locale is available.");				
			}
		}
		catch (Exception ex) {
			LOC.traceThrowableT(Severity.ERROR, METHOD, ex);
		}
				
		// The formatted text wins, then p_def, then excMessage. For example, a null formatted text
		// with p_def "x" returns "x".
		String result = (excFormattedText == null) ? ((p_def != null) ? p_def : excMessage) : excFormattedText;
        LOC.exiting(METHOD, new Object[] {result}); 				   		
		return result;
	}
	
		
}
