package com.torberel.config.util.log;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Class contains helper methods for logging.
*/
final public class LogUtil
{

	// The logger used for this class by default.
	private static Location location = Location.getLocation(LogUtil.class);

	/**
	 * Only static helpers live here, so no instances are meant to be created.
	 */
	private LogUtil()
    {
	 }

	/**
	 * Creates a formatted message from the input information with a leading exception and
	 * writes it to the location (target system) as debug message
	 * with a new line separator between message and throwable (formatted stack trace).
	 *
	 */
	public static final void debugWithStack(Location loc, String msg, Throwable t)
	{
		log(Severity.DEBUG, loc, getMessageWithStack(msg, t));
	}

   	/**
	 * Creates a formatted message from the input information with a leading exception and
	 * writes it to the location (target system) as info message
	 * with a new line separator between message and throwable (formatted stack trace).
	 */
	public static final void infoWithStack(Location loc, String msg, Throwable t)
	{
		log(Severity.INFO, loc, getMessageWithStack(msg, t));
	}

	/**
	 * Creates a formatted message from the input information with a leading exception and
	 * writes it to the location (target system) as warning message
	 * with a new line separator between message and throwable (formatted stack trace).
	 *
	 */
	public static final void warningWithStack(Location loc, String msg, Throwable t)
	{
		log(Severity.WARNING, loc, getMessageWithStack(msg, t));
	}

   	/**
	 * Creates a formatted message from the input information with a leading exception and
	 * writes it to the location (target system) as error message
	 * with a new line separator between message and throwable (formatted stack trace).
	 */
	public static final void errorWithStack(Location loc, String msg, Throwable t)
	{
		log(Severity.ERROR, loc, getMessageWithStack(msg, t));
	}

	/**
	 * Creates a formatted message from the input information with a leading exception and
	 * writes it to the location (target system) as fatal error message
	 * with a new line separator between message and throwable (formatted stack trace).
	 */
	public static final void fatalWithStack(Location loc, String msg, Throwable t)
	{
		log(Severity.FATAL, loc, getMessageWithStack(msg, t));
	}

	/**
	 * Returns the formatted stack trace of the throwable.
	 * This string is for logging purpose.
	 */
	public static final String getMessageWithStack(Throwable t)
	{
		return getMessageWithStack(null, t);
	}

	/**
	 * Returns a message composed by the given message and a
	 * formatted stack trace. This string is for logging purpose.
	 */
	public static final String getMessageWithStack(String msg, Throwable t)
	{
		String result;
		try
		{
			StringWriter stringWriter = new StringWriter();
			// A null throwable makes this line throw; the catch below then returns an error text
			// instead of a stack trace.
			t.printStackTrace(new PrintWriter(stringWriter));
			if (msg == null)
			{
				result = stringWriter.getBuffer().toString();
			}
			else
			{
				// The message and the stack are split by the platform line separator, or by "-" if
				// that property is unset.
				result = msg +
					System.getProperty("line.separator", "-") +
					stringWriter.getBuffer().toString();
			}
		}
		catch (Error err)
		{
			// Errors are rethrown, so only exceptions are turned into an error text.
			throw err;
		}
		catch (Throwable thr)
		{
			String errMsg = (thr.getMessage() == null) ? "null" : thr.getMessage();
			// A null location sends this report to this class's own location.
			log(Severity.FATAL, null, errMsg);
			result =  "*** Error in LOG_UTIL*** : " + errMsg;
		}
		return result;
	}

	/**
	 * Writes the message to the given location, or to this class's location
	 * if none is given, or to System.err if neither is available.
	 * @param msg a null message is logged as "null".
	 * @param loc may be null.
	 */
	private static void log(int severity, Location loc, String msg)
	{
		try
		{
			msg = (msg == null) ? "null" : msg;
			if (loc != null)
			{
				loc.logT(severity, msg);
			}
			else if (location != null)
			{
				location.logT(severity, msg);
			}
			else
			{
				// Reached only when both the given location and the class location are null.
				System.err.println(msg);
			}
		}
		catch (Error err)
		{
			// Errors still propagate. Any other failure while logging is printed to System.err and
			// never reaches the caller.
			throw err;
		}
		catch (Throwable thr)
		{
			String errMsg = (thr.getMessage() == null) ? "null" : thr.getMessage();
			System.err.println("*** Error in LOG_UTIL*** : " + errMsg);
			thr.printStackTrace();
		}
	}

}
