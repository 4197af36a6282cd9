package com.torberel.config.event;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.config.fwk.Enumerate;
import com.torberel.config.fwk.IConfigUri;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

/**
 * Basic class for events managed by the {@link com.torberel.config.event.IConfigEventService IConfigEventService}.
 * 
 * 
 */
public class ConfigEvent extends EventObject {

	private static final long serialVersionUID = 1567305235433178456L;

	private static final Location LOC = Location.getLocation(ConfigEvent.class);

	/**
	 * Every constructor overwrites this, even with null, so a null type is possible and toString
	 * guards against it.
	 */
	private Type m_type = UNKNOW;

	public static final Type UNKNOW = Type.get("UNKNOW");

	/**
	 * This event is raised when the configuration manager is running and that the plugins are ready to be used.
	 * 
	 * 
	 */
	public final static Type CONFIGMANAGER_INITIALIZED = Type.get("CONFIGMANAGER_INITIALIZED");
	
	/**
	 * This event is raised when the configuration manager is shutting down and that the plugins are ready to be destroyed.
	 * 
	 * 
	 */
	public final static Type CONFIGMANAGER_TERMINATED = Type.get("CONFIGMANAGER_TERMINATED");

	/**
	 * This event is raised when the configuration has been modified.
	 * 
	 * 
	 */
	public final static Type CONFIGURATION_UPDATED = Type.get("CONFIGURATION_UPDATED");

	/**
	 * This event is raised when new configurable have been added.
	 * 
	 * 
	 */
	public final static Type CONFIGURABLE_ADDED = Type.get("CONFIGURABLE_ADDED");
	
	/**
	 * This event is raised when configurables are loaded.
	 *
	 *
	 */
	public final static Type CONFIGURABLE_LOADED = Type.get("CONFIGURABLE_LOADED");

	/**
	 * This event is raised when any configurables have been modified.
	 * 
	 * 
	 */
	public final static Type CONFIGURABLE_UPDATED = Type.get("CONFIGURABLE_UPDATED");

	/**
	 * This event is raised when any configurables have been deleted.
	 * 
	 * 
	 */
	public final static Type CONFIGURABLE_DELETED = Type.get("CONFIGURABLE_DELETED");

	public final static Parameter PARAMETER_SOURCE_URI = Parameter.get("PARAMETER_SOURCE_URI");

	public final static Parameter PARAMETER_CONFIGCLASS_URI = Parameter.get("PARAMETER_CONFIGCLASS_URI");

	/**
	 * EventObject rejects a null source with IllegalArgumentException. The source is either an
	 * IConfigUri or a Map keyed by Parameter, which is what getParameter expects.
	 */
	protected ConfigEvent(Type type, Object source) {
		super(source);
		m_type = type;
	}

	public Type getType() {
		return m_type;
	}

	/**
	 * Returns null both when no source URI is present and when the value found is not an
	 * IConfigUri, because the failed cast is caught here.
	 */
	public IConfigUri getSourceUri() {
		final String METHOD = "getSourceUri";
		LOC.entering(METHOD);

		try {
			IConfigUri result = (IConfigUri) getParameter(PARAMETER_SOURCE_URI);

			LOC.exiting(METHOD, new Object[] { result });
			return result;
		} catch (Exception e) {
			LOC.traceThrowableT(Severity.ERROR, METHOD, e);

			LOC.exiting(METHOD, new Object[] { null });
			return null;
		}
	}

	/**
	 * Never throws. Any failure, including an unsupported source type, is logged at
	 * Severity.ERROR and returns null.
	 */
	public Object getParameter(Parameter parameter) {
		final String METHOD = "getParameter";
		LOC.entering(METHOD, new Object[] { parameter });

		try {
			Object target = getSource();

			Object result = null;

			// a source that is itself a URI answers only the source URI parameter
			if ((target instanceof IConfigUri) && (parameter == PARAMETER_SOURCE_URI)) {
				LOC.infoT(METHOD, "target -> IConfigUri and param is source URI.");
				result = target;

				LOC.exiting(METHOD, new Object[] { result });
				return result;
			}
			// Any source that is not a Map, including a URI source asked for another parameter,
			// fails this cast and yields null. A Map without the key also yields null.
			result = ((Map) target).get(parameter);

			LOC.exiting(METHOD, new Object[] { result });
			return result;
		} catch (Exception e) {
			LOC.traceThrowableT(Severity.ERROR, METHOD, e);

			LOC.exiting(METHOD, new Object[] { null });
			return null;
		}
	}

	public String toString() {
		// EventObject's source field is transient, so after deserialization it is null and prints
		// as "null".
		return "<type: " + ((m_type == null) ? null : m_type.getValue()) + "> <source: " + ((source == null) ? null : source.toString()) + ">";
	}

	public static class Type extends Enumerate { 
		private static final long serialVersionUID = 289705777498689561L;

		private static final Location log = Location.getLocation(Type.class);

		/**
		 * Maps each value string to its single instance. This is what makes == comparisons between
		 * types valid.
		 */
		private static HashMap types = new HashMap();

		private Type(String value) {
			super(value);
			// Registering in the constructor means every instance is in the map. Calling new twice
			// with one value would replace the earlier entry.
			types.put(value, this);
		}

		/**
		 * Returns the registered instance for a known name and creates one only on first use. For
		 * example, get("UNKNOW") twice gives the same object.
		 */
		protected static synchronized Type get(String type) {
			final String METHOD = "get";
			log.entering(METHOD, new Object[] { type });

			if (types.get(type) == null) {
				log.infoT(METHOD, "This type doesn't exist -> creat it.");
				Type result = new Type(type);
				
				log.exiting(METHOD, new Object[] {result});
				return result;
			} else {
				log.infoT(METHOD, "This type existes, so just retreive it.");
				Type result = (Type) types.get(type);
				
				log.exiting(METHOD, new Object[] {result});
				return result;
			}

		}

	}

	public static class Parameter extends Enumerate {
		private static final long serialVersionUID = -4614729114857780614L;
		private static final Location log = Location.getLocation(Parameter.class);

		/**
		 * Same registry pattern as Type: one instance per value string.
		 */
		private static HashMap parameters = new HashMap();

		private Parameter(String value) {
			super(value);
			parameters.put(value, this);
		}

		protected static synchronized Parameter get(String parameter) {
			final String METHOD = "get";
			log.entering(METHOD, new Object[] { parameter });
			
			if (parameters.get(parameter) == null) {
				log.infoT(METHOD, "This parameter doesn't exist -> creat it.");
				Parameter result = new Parameter(parameter);
				
				log.exiting(METHOD, new Object[] {result});
				return result;
			} else {
				log.infoT(METHOD, "This parameter existes, so just retreive it.");
				Parameter result = (Parameter) parameters.get(parameter);
			
				log.exiting(METHOD, new Object[] {result});
				return result;
			}

		}

	}

}
