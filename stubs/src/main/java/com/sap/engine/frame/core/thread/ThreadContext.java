/* Stand-in for the host server's thread system: the context objects of one thread. */
package com.sap.engine.frame.core.thread;

import java.util.HashMap;
import java.util.Map;

/**
 * Belongs to one thread, so it needs no locking. A name that was never set gives null; a thread
 * with no user set has no "security" object.
 */
public class ThreadContext {

	private final Map<String, ContextObject> objects = new HashMap<>();

	ThreadContext() {
	}

	public ContextObject getContextObject(String name) {
		return objects.get(name);
	}

	/** For a launcher or test: sets (or, with null, removes) an object for the current thread. */
	public void setContextObject(String name, ContextObject object) {
		if (object == null) {
			objects.remove(name);
		} else {
			objects.put(name, object);
		}
	}
}
