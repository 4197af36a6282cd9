/*
 * Defines a checked exception whose text is looked up in a resource bundle by an error id, filled
 * in with message parameters, and optionally followed by the messages or stack traces of wrapped
 * inner exceptions. getMessage puts the simple class name before getFormattedText.
 * getFormattedText gets the pattern from getText and formats it with computeBundle, and falls back
 * to the constructor message when no bundle entry resolves. The nested IndentedPrintWriter indents
 * nested output with tabs, and printStackTrace recurses into inner exceptions through it. Bundles
 * are loaded with the originator class loader, which setOriginatorClassLoader pushes down to inner
 * ConfigExceptions.
 */
package com.torberel.config.fwk;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class ConfigException extends Exception implements ITextProvider {
	private static final long serialVersionUID = 302723972380320079L;
	/**
	 * Cached result of hashCode; 0 means not yet computed.
	 */
	protected int hashcode = 0;
	/**
	 * Dotted id: the text before the last '.' is the bundle base name and the text after it is the
	 * key, e.g. "a.b.Err.e1" gives bundle "a.b.Err" and key "e1".
	 */
	private String errorId = null;
	/**
	 * Arguments for the bundle pattern; ConfigException entries are rendered by their own
	 * getMessage, all others by toString.
	 */
	private Object[] parameters = null;
	/**
	 * Stays null with the (id, message, params) constructor; null means printStackTrace prints
	 * only this exception's own trace and getMessage adds no inner text.
	 */
	private Exception[] innerExceptions = null;
	/**
	 * Null means the class loader of the runtime class is used for bundle lookup.
	 */
	private ClassLoader originatorClassLoader = null;

	public static final int DEFAULT_INDENT = 1;
	public static final char INDENT_CHARACTER = '\t';
	/**
	 * Line separator that IndentedPrintWriter.println(String) strips from the end of strings; set
	 * once in the static block.
	 */
	public static String LINEBREAK = null;

	public static final String DEFAULT_INNER_IS_MESSAGE = "Inner exception is:";
	/**
	 * MessageFormat pattern: {0} is the 1-based position of the inner exception and {1} the total
	 * count, so the second of three reads "Inner exception 2 of 3 is:".
	 */
	public static final String DEFAULT_SEVERAL_INNER_IS_MESSAGE = "Inner exception {0} of {1} is:";
	private static Location LOC;

	static
	{
		LOC = Location.getLocation(ConfigException.class);
		try
		{
			// Reading the property can throw, e.g. a SecurityException; such failures are
			// swallowed while Errors are rethrown, and the finally block falls back to "\r\n" when
			// nothing was read.
			LINEBREAK = System.getProperty("line.separator");
		}
		catch (final Error err) {
			throw err;
		}
		catch (Throwable t)
		{
		}
		finally {
			if (LINEBREAK == null) {
				LINEBREAK = "\r\n";
			}
		}
	}

	/**
	 * Internal copyconstructor
	 *
	 * @param e
	 * @param cl
	 */
	protected ConfigException(ConfigException e, ClassLoader cl) {
		// Copies the id, raw constructor message, parameters and inner exceptions;
		// getErrorMessageParameters never returns null, so the copy holds an empty array where the
		// source held null.
		this(e.getErrorId(),
			e.getDefaultMessage(),
			e.getErrorMessageParameters(),
			e.getInnerExceptions());

		// A null cl keeps the source's loader, which is the source's own class loader if none was
		// set; setting it also propagates to inner ConfigExceptions.
		setOriginatorClassLoader(cl==null? e.getOriginatorClassLoader():cl);

	}

	public ConfigException(String message) {
		this(null, message, (Object[]) null);
	}

	/**
	 * Leaves innerExceptions null. With a null id the exception points at the generic bundle entry
	 * error001 of this class's bundle and passes the message as its single parameter {0};
	 * otherwise a null parameter array becomes an empty one.
	 */
	public ConfigException(String id, String message, Object[] messageParameters) {
		super(message);
		final String METHOD = "ConfigException";
		LOC.entering(METHOD, new Object[]{id, message, messageParameters});

		if (id == null) {
			LOC.debugT(METHOD, "The specified resource bundle ID is null.");
			this.errorId = ConfigException.class.getName() + ".error001"; // generic error message
			this.parameters = new Object[] {message};

		} else {
			LOC.infoT(METHOD, "The specified resource bundle ID is OK.");
			this.errorId = id;
			this.parameters = (messageParameters == null? (new Object[0]) : messageParameters);
		}
		// printStackTrace takes its no-inner branch here because innerExceptions is still null, so
		// only this exception's own trace is logged.
		if (LOC.beInfo()){
			StringWriter strWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter (strWriter);
			printStackTrace(printWriter);
			LOC.infoT("ConfigException", "<<< " + this.getClass().getName() + " thrown >>>" + strWriter.getBuffer().toString());
			printWriter.close();
		}
		LOC.exiting(METHOD);
	}

	/**
	 *
	 * @param id The ID to use to get the string bundle
	 * @param messageParameters The parameters that must be insert in the bundle message
	 */
	public ConfigException (String id, Object[] messageParameters)
	{
		// The "message_id:" text is only shown when the id cannot be resolved in a bundle, since
		// getFormattedText then falls back to the raw message.
		this(id, "message_id:" + id, messageParameters);
	}

	/**
	 *
	 * @param message the message that can not be find from the resource bundle.
	 * @param innerException the inner exception that must be included in the message for debugging purposes.
	 */
	public ConfigException (String message, Exception innerException)
	{
		// A null inner exception becomes an empty array, not null, so getMessage still takes its
		// inner-exception branch and returns just the first line plus a line break.
		this(null, message, null, (innerException==null) ? (new Exception[0]) : (new Exception[] {innerException}));
	}

	/**
	 *
	 * @param message the message that can not be find from the resource bundle.
	 * @param innerExceptions the inner exceptions that must be included in the message for debugging purposes.
	 */
	public ConfigException (String message, Exception[] innerExceptions)
	{
		this(null, message, null, innerExceptions);
	}

	/**
	 *
	 * @param id The ID to use to get the string bundle
	 * @param message The exception message
	 * @param messageParameters The parameters that must be insert in the bundle message
	 * @param innerExceptions The inner exceptions that must be included in the message for debugging purposes.
	 */
	public ConfigException (String id, String message, Object[] messageParameters, Exception innerExceptions) {
		this(id, message, messageParameters, (innerExceptions==null)? (new Exception[0]):new Exception[] {innerExceptions});
	}

	/**
	 *
	 * @param id The ID to use to get the string bundle
	 * @param message should never be null.
	 * @param messageParameters the parameters for the bundle to construct a standard message.
	 * @param innerExceptions the inner exceptions that must be included in the message for debugging purposes.
	 */
	public ConfigException (String id, String message, Object[] messageParameters, Exception[] innerExceptions) {
		// Unlike the three-argument constructor, a null id stays null here, so getText finds no
		// bundle and getFormattedText returns the message as given; null parameters or inner
		// exceptions are also stored as they are.
		super(message);
		this.errorId = id;
		this.parameters = messageParameters;
		this.innerExceptions = innerExceptions;
	}

	/**
	 * Get the error id of the exception
	 */
	public String getErrorId()
	{
		return this.errorId;
	}

	/**
	 * Get the parameters of the exception message
	 */
	public Object[] getErrorMessageParameters()
	{
		final String METHOD = "getErrorMessageParameters";
		LOC.entering(METHOD);
		// A missing array reads as a fresh empty one; an existing array is returned itself, so
		// callers share it with this exception.
		if (this.parameters == null) {
			LOC.infoT(METHOD, "No config exception params.");
			final Object[] result = new Object[0];
			LOC.exiting(METHOD, new Object[]{result});
			return result;
		}
		LOC.infoT(METHOD, "Available  config exception params.");
		LOC.exiting(METHOD, new Object[]{this.parameters});
		return this.parameters;
	}

	/**
	 * Get the exception message for a given Locale
	 */
	public String getText(ITextProvider.TextToken token, Locale locale)
	{
		final String METHOD = "getText";

		try
		{
			// The token argument is not consulted; the lookup depends only on errorId, locale and
			// class loader.
			final int lastPoint = (this.errorId == null) ? -1 : this.errorId.lastIndexOf(".");
			// A dot at index 0 or 1, or no dot at all, counts as no bundle, and null is returned.
			if (lastPoint > 1) {
				LOC.infoT(METHOD, "A point '.' has been found.");
				// ResourceBundle.getBundle throws MissingResourceException for an unknown base
				// name, and getString does the same for an unknown key; both land in the catch and
				// yield null, which makes callers use the default message.
				final ResourceBundle bundle = ResourceBundle.getBundle(this.errorId.substring(0, lastPoint), locale, getOriginatorClassLoader());
				final String result = (bundle == null? null: bundle.getString(this.errorId.substring(lastPoint + 1)));
				LOC.exiting(METHOD, new Object[]{result});
				return result;
			}
			LOC.infoT(METHOD, "No point '.' sgh available.");
		}
		catch (Exception e)
		{
			final String errMsg = METHOD + ": Cannot access the bundle message for exception : " + this.errorId + ". Using the default string.";
			LOC.traceThrowableT(Severity.WARNING, errMsg, e);
			LOC.exiting(METHOD, new Object[]{null});
			return null;
		}
		LOC.exiting(METHOD, new Object[]{null});
		return null;
	}

	/**
	 * @return the exception message with the inner exception
	 */
	public String getMessage() {
		return getMessage(true, null);
	}

	public String getMessage(Locale locale) {
		return getMessage(true, locale);
	}

	/**
	 * @param includeInnerException boolean that determines if the message must inclue the innerexception
	 */
	public String getMessage(boolean includeInnerException) {
		return getMessage(includeInnerException, null);
	}

	/**
	 * build the message with the inner exceptions included
	 */
	public String getMessage(boolean includeInnerException, Locale locale) {
		final String METHOD = "getMessage";
		if (LOC.bePath()) {
			LOC.entering(METHOD, new Object[]{Boolean.valueOf(includeInnerException), locale});
		}
		// A null locale means US English, not the JVM default.
		if (locale == null) {
			LOC.infoT(METHOD, "The locale value is null -> set default: Locale.US");
			locale = Locale.US;
		}
		String className = getClass().getName();
		// lastIndexOf returns -1 for a class without a package, so substring(0) then keeps the
		// whole name.
		className = className.substring(className.lastIndexOf('.') + 1);
		// For example "ConfigTypeException: " followed by the formatted text.
		final String msg = className + ": " + getFormattedText(locale);

		if (includeInnerException && this.innerExceptions != null) {
			LOC.infoT(METHOD, "Available inner exceptions and we have to inculde them.");
			try {
				final StringWriter output = new StringWriter(256);
				// Indent 0 for the first line; the wrapped autoflushing PrintWriter writes into
				// the StringWriter.
				final IndentedPrintWriter writer = new IndentedPrintWriter(new PrintWriter(output, true), 0);

				writer.println(msg);
				// Every following line, headers and inner messages alike, starts with one tab.
				writer.setIndent(DEFAULT_INDENT);

				String innerIsMsg = null;

				// Exactly one inner exception uses key msg001; any other count, zero included,
				// uses msg002 with position and total.
				if (this.innerExceptions.length == 1) {
					LOC.infoT(METHOD, "We have only one inner exception.");
					try {
						final ResourceBundle bundle = ResourceBundle.getBundle(ConfigException.class.getName(), locale, getOriginatorClassLoader());
						innerIsMsg = (bundle == null) ? DEFAULT_INNER_IS_MESSAGE : bundle.getString("msg001");
					} catch (Exception e) {
						innerIsMsg = DEFAULT_INNER_IS_MESSAGE;
						final String errMsg = METHOD + ": take the default english string - " + innerIsMsg;
						LOC.traceThrowableT(Severity.WARNING, errMsg, e);
					}
				} else {
					LOC.infoT(METHOD, "Several inner exceptions.");
					try {
						final ResourceBundle bundle = ResourceBundle.getBundle(ConfigException.class.getName(), locale, getOriginatorClassLoader());
						innerIsMsg = (bundle == null) ? DEFAULT_SEVERAL_INNER_IS_MESSAGE : bundle.getString("msg002");
					} catch (Exception e) {
						innerIsMsg = DEFAULT_SEVERAL_INNER_IS_MESSAGE;
						final String errMsg = METHOD + ": take the default english string - " + innerIsMsg;
						LOC.traceThrowableT(Severity.WARNING, errMsg, e);
					}
				}

				LOC.infoT(METHOD, "Process the inner exceptions.");
				// Indent and add inner exceptions
				for (int i = 0; i < this.innerExceptions.length; i++) {
					// Null entries are skipped but still count in the total, so with {e1, null,
					// e3} the last header reads "Inner exception 3 of 3 is:".
					if (this.innerExceptions[i] != null) {
						writer.println(computeBundle(innerIsMsg,
								new String[] {Integer.toString(i+1),
								Integer.toString(this.innerExceptions.length)},
								locale));
						// The array's static type is Exception, so the getInnerMessage(Exception,
						// Locale) overload is chosen even for a ConfigException entry; its
						// getMessage() then includes its own inner exceptions in Locale.US, and
						// each of those lines gets one more tab here.
						writer.printSeveralLines(getInnerMessage(this.innerExceptions[i], locale));
					}
				}
				writer.flush();
				LOC.exiting(METHOD, new Object[]{output.toString()});
				return output.toString();

			} catch (Exception e) {
				final String errMsg = METHOD + ": Error. Simply forget inner exceptions....";
				LOC.traceThrowableT(Severity.WARNING, errMsg, e);
			}
		} else {
			LOC.infoT(METHOD, "We don't have to include inner exceptions.");
		}
		LOC.exiting(METHOD, new Object[]{msg});
		return msg;
	}

	/**
	 *
	 * @param locale the language code of the message
	 */
	public String getFormattedText(Locale locale) {
		final String METHOD = "getFormattedText";
		LOC.entering(METHOD, new Object[]{locale});
		if (locale == null) {
			LOC.infoT(METHOD, "The locale value is null -> set default: Locale.US");
			locale = Locale.US;
		}
		// getText returns the raw pattern, or null when no bundle entry was found.
		final String bundle = getText(null, locale);

		if (bundle != null) {
			LOC.infoT(METHOD, "The bundle object exists.");
			try {
				final int nbParameters = ((this.parameters==null) ? 0:this.parameters.length);

				if (nbParameters != 0) {
					LOC.infoT(METHOD, "Available parameters -> compute them as Strings");
					final String[] parametersAsString = new String[nbParameters];
					for (int i = 0; i < nbParameters; i++) {
						try {
							// A nested ConfigException contributes its full localized message,
							// including its own inner exceptions.
							if (this.parameters[i] instanceof ConfigException) {
								parametersAsString[i] = ((ConfigException) this.parameters[i]).getMessage(locale);
							} else {
								// A null parameter throws here and is caught below, leaving null
								// in that slot, which MessageFormat prints as "null".
								parametersAsString[i] = this.parameters[i].toString();
							}
						} catch (Exception e) {
							if (LOC.beInfo()) {
								final String errMsg = METHOD + ": Error. Put null.";
								LOC.traceThrowableT(Severity.INFO, errMsg, e);
							}
							parametersAsString[i] = null;
						}
					}
					// Example: pattern "Cannot read {0}" with parameter "x.cfg" gives "Cannot read
					// x.cfg".
					final String result = computeBundle(bundle, parametersAsString, locale);
					LOC.exiting(METHOD, new Object[]{result});
					return result;
				} else {
					LOC.infoT(METHOD, "There is no parameters -> nothing to do.");
					LOC.exiting(METHOD, new Object[]{bundle});
					return bundle;
				}
			} catch (Exception e) {
				LOC.traceThrowableT(Severity.INFO, METHOD, e);
				LOC.exiting(METHOD, new Object[]{bundle});
				return bundle;
			}
		} else {
			LOC.debugT(METHOD, "The bundle object is null -> Return directly the message string stored in the Parent class.");
			// Must call super: this class's getMessage() would lead back into this method.
			final String result = super.getMessage();
			LOC.exiting(METHOD, new Object[]{result});
			return result;
		}
	}

	/**
	 * Return the innerexceptions array
	 */
	public Exception[] getInnerExceptions()
	{
		return this.innerExceptions;
	}

	/**
	 * Log Message to external Logger
	 */
	public String log(Location externalLogger, String msg) {
		final String METHOD = "log";
		LOC.entering(METHOD, new Object[]{externalLogger, msg});
		if (msg == null) {
			LOC.debugT(METHOD, "The specified message is null, so init it with empty string.");
			msg = "";
		}
		// A null logger is replaced by this class's own Location.
		if (externalLogger == null) {
			LOC.debugT(METHOD, "The specified external logger is null, so init it with the local logger.");
			externalLogger = LOC;
		}

		// Uses the full message, including inner exceptions, in Locale.US; the combined text is
		// also returned to the caller.
		final String finalMsg = msg + ": " + getMessage();
		if (externalLogger==null) {
			LOC.debugT(METHOD, "The external logger is null.");
			System.err.println(finalMsg);
		} else {
			LOC.debugT(METHOD, "The external logger is available.");
			externalLogger.errorT(finalMsg);
		}
		LOC.exiting(METHOD, new Object[]{finalMsg});
		return finalMsg;
	}

	/*
	 *  Message with no Stack Trace
	 */
	public String toString() {
		// Leaves out the inner exceptions; Throwable.printStackTrace prints this as its first
		// line.
		return getMessage(false);
	}

	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	/**
	 * Overwrite the parent hashcode-method
	 */
	public int hashCode() {
		final String METHOD = "hashCode";
		LOC.entering(METHOD);
		// The identity hash from Object is cached after the first call.
		if (this.hashcode == 0) {
			LOC.infoT(METHOD, "hashcode == 0, use the parent hashcode.");
			this.hashcode = super.hashCode();
		}
		if (LOC.bePath()) {
			LOC.exiting(METHOD, new Object[]{Integer.valueOf(this.hashcode)});
		}
		return this.hashcode;
	}

	// Standard output with stack trace
	public void printStackTrace () {
		// Each of these overloads ends in printStackTrace(PrintWriter, Locale), where a null
		// locale becomes Locale.US.
		printStackTrace(System.out, null);
	}

	public void printStackTrace (Locale locale) {
		printStackTrace(System.out, locale);
	}

	public void printStackTrace (PrintStream s) {
		printStackTrace(new PrintWriter(s, true), null);
	}

	public void printStackTrace (PrintStream s, Locale locale) {
		printStackTrace(new PrintWriter(s, true) ,locale);
	}

	public void printStackTrace (PrintWriter s) {
		printStackTrace(s, null);
	}

	/**
	 * Print the stack trace of this exception. If inner exceptions exist
	 * their stack traces are printed, too.
	 *
	 * @param s output stream
	 */
	public void printStackTrace (PrintWriter s, Locale locale) {
		final String METHOD = "printStackTrace";
		LOC.entering(METHOD, new Object[]{s, locale});

		if (locale == null) {
			LOC.infoT(METHOD, "The locale value is null -> set default: Locale.US");
			locale = Locale.US;
		}
		// Wrapping s lets an inner ConfigException that receives this writer add its own indent on
		// top of this one, because IndentedPrintWriter.println hands lines on to an outer
		// IndentedPrintWriter.
		final IndentedPrintWriter writer = new IndentedPrintWriter(s, 0);

		if (this.innerExceptions == null) {
			LOC.infoT(METHOD, "No inner exceptions -> only print stack for leaf of the config exceptions tree!");
			// Throwable prints toString() and the frames through println(Object), so these lines
			// pass through the indenting println at indent 0.
			super.printStackTrace(writer);
		} else {
			// With inner exceptions, this exception's own frames are not printed, only its
			// formatted text and each inner stack.
			LOC.infoT(METHOD, "There are inner exceptions. Parse them.");
			writer.setIndent(DEFAULT_INDENT);
			writer.printSeveralLines(getFormattedText(locale));

			// Indent and add inner exceptions
			writer.setIndent(DEFAULT_INDENT);

			for (int i = 0; i < this.innerExceptions.length; i++) {
				// The header is written for every slot, also for null entries that print nothing
				// after it.
				writer.println("Inner Stack is:");
				if (this.innerExceptions[i] != null) {
					// A ConfigException entry dispatches to printStackTrace(PrintWriter), which
					// wraps this writer again with its own indent.
					this.innerExceptions[i].printStackTrace(writer);
				}
			}
		}
		writer.flush();
		LOC.exiting(METHOD);
	}

	/**
	 * Get the message for the inner exceptions
	 */
	protected String getInnerMessage(Exception e, Locale locale) {
		final String METHOD = "getInnerMessage";
		LOC.entering(METHOD, new Object[]{e, locale});
		// Falls back to the class name when the message is null, e.g. new IllegalStateException()
		// shows as "java.lang.IllegalStateException".
		final String msg = e.getMessage();
		if (msg != null) {
			LOC.infoT(METHOD, "The exception message exists.");
			LOC.exiting(METHOD, new Object[]{msg});
			return msg;
		}
		LOC.infoT(METHOD, "No exception message -> dealing with system exceptions.");
		final String result = e.getClass().getName();
		LOC.exiting(METHOD, new Object[]{result});
		return result;
	}

	/**
	 * Returns the message without its inner exceptions, in the given locale; it is chosen only
	 * when the argument's static type is ConfigException.
	 */
	protected String getInnerMessage(ConfigException e, Locale locale) {
		return e.getMessage(false, locale);
	}

	/**
	 * Replace parameters in bundle
	 */
	protected String computeBundle(String bundle, String[] parametersAsString, Locale locale)
	{
		final String METHOD = "computeBundle";
		LOC.entering(METHOD, new Object[]{bundle, parametersAsString, locale});
		// MessageFormat treats single quotes as escape characters, so an apostrophe in a bundle
		// text must be doubled to appear.
		final MessageFormat msg = new MessageFormat(bundle);
		msg.setLocale(locale);
		final StringBuffer replacement =  new StringBuffer(256);
		msg.format(parametersAsString, replacement, null);
		LOC.exiting(METHOD, new Object[]{replacement.toString()});
		return replacement.toString();
	}

	protected Location getLogger() {
		return LOC;
	}

	/**
	 * Returns the message of the parent class
	 */
	protected String getDefaultMessage() {
		// Returns the raw constructor argument, not the bundle text, so the copy constructor can
		// carry the same fallback.
		return super.getMessage();
	}

	/**
	 * Explicit classloader for error message resolution
	 *
	 * @param cl
	 */
	protected void setOriginatorClassLoader(ClassLoader cl) {
		final String METHOD = "setOriginatorClassLoader";
		LOC.entering(METHOD, new Object[]{cl});
		try {
			// Set before the loop, so this exception's own lookups use cl even if propagation
			// fails.
			this.originatorClassLoader = cl;
			if (this.innerExceptions != null) {
				LOC.infoT(METHOD, "Available inner exceptions -> propagate classloader on the inner exceptions.");
				for (int i=0; i < this.innerExceptions.length; i++) {
					// Recurses into nested ConfigExceptions so the whole tree resolves bundles
					// through the same loader; other exception types are left alone.
					if (this.innerExceptions[i] instanceof ConfigException)
					{
						((ConfigException) this.innerExceptions[i]).setOriginatorClassLoader(cl);
					}
				}
			} else {
				LOC.infoT(METHOD, "No inner exceptions.");
			}
		} catch (Exception e) {
			final String errMsg = METHOD + ": unexpected error while setting classloader on a config-exception.";
			LOC.traceThrowableT(Severity.ERROR, errMsg, e);
		}
		LOC.exiting(METHOD);
	}

	/**
	 * @return explicit classloader (if set) or default classloader
	 */
	protected ClassLoader getOriginatorClassLoader() {
		// getClass() is the runtime class, so a subclass defaults to the loader that loaded the
		// subclass.
		return (this.originatorClassLoader == null? getClass().getClassLoader(): this.originatorClassLoader);
	}


	/**
	 * PrintWriter that puts indent tab characters before each line written through
	 * println(char[]), println(String), println(Object) or printSeveralLines; other print calls
	 * are not indented.
	 */
	protected class IndentedPrintWriter extends PrintWriter {
		int indent = 0;

		public IndentedPrintWriter(PrintWriter p, int indent)
		{
			super(p);
			this.indent = indent;
		}

		public void setIndent(int i) {
			this.indent=i;
		}

		public int getIndent() {
			return this.indent;
		}

		public void println(char[] s) {
			final String METHOD = "println";
			ConfigException.LOC.entering(METHOD, new Object[]{s});
			for (int i=this.indent; i>0; i--) {
				super.print(INDENT_CHARACTER);
			}
			// When wrapping another IndentedPrintWriter, the line is handed to it so that its
			// indent is added as well; two nested writers with indent 1 each give two tabs.
			if (out!=null && out instanceof IndentedPrintWriter) {
				ConfigException.LOC.infoT(METHOD, "The out printwriter exists and is an instance of ConfigException.IndentedPrintWriter.");
				((IndentedPrintWriter) out).println(s);
			}
			else {
				ConfigException.LOC.infoT(METHOD, "The out printwriter is null (or is not of type ConfigException.IndentedPrintWriter), so use the printwriter of the parent class.");
				super.println(s);
			}
			ConfigException.LOC.exiting(METHOD);
		}

		public void println(String s) {
			final String METHOD = "println";
			ConfigException.LOC.entering(METHOD, new Object[]{s});
			if (s == null) {
				ConfigException.LOC.debugT(METHOD, "The specified string is null, so init it with empty string.");
				s = "";
			}
			else if (s.endsWith(LINEBREAK)) {
				ConfigException.LOC.infoT(METHOD, "The specified string ends with linebreak.");
				// Removes one trailing line separator so println does not leave an empty line.
				s = s.substring(0, s.length() - LINEBREAK.length());
			}
			println(s.toCharArray());
			ConfigException.LOC.exiting(METHOD);
		}

		public void printSeveralLines(String s) {
			final String METHOD = "printSeveralLines";
			ConfigException.LOC.entering(METHOD, new Object[]{s});
			if (s == null) {
				ConfigException.LOC.debugT(METHOD, "The specified string is null, nothing to do.");
				ConfigException.LOC.exiting(METHOD);
				return;
			}
			// \r and \n are both delimiters and runs of them merge, so "a\r\n\r\nb" prints as two
			// lines and blank lines vanish.
			final StringTokenizer st = new StringTokenizer(s, "\r\n");
			while (st.hasMoreTokens()) {
				println(st.nextToken());
			}
			ConfigException.LOC.exiting(METHOD);
		}

		public void println(Object s) {
			// String.valueOf turns a null object into "null"; Throwable's stack trace lines also
			// come through here.
			println(String.valueOf(s));
		}
	}
}
