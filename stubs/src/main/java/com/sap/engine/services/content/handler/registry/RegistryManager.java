/* Stand-in for the host server's content service: registered content handlers by name. */
package com.sap.engine.services.content.handler.registry;

import com.sap.engine.services.content.handler.api.ContentHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keys handlers by getInfo().getName(); registering a name again replaces the handler. */
public class RegistryManager {

	private final Map<String, ContentHandler> handlers = new ConcurrentHashMap<>();

	public RegistryManager() {
	}

	public void registerContentHandler(ContentHandler handler) {
		handlers.put(handler.getInfo().getName(), handler);
	}

	public void unregisterContentHandler(String name) {
		handlers.remove(name);
	}

	/** For a launcher: the handler registered under the name, or null. */
	public ContentHandler getContentHandler(String name) {
		return handlers.get(name);
	}
}
