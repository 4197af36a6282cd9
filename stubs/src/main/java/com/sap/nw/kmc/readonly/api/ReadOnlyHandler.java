/* Stand-in for the host server's read-only switch: tracks the open work units that change data. */
package com.sap.nw.kmc.readonly.api;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * openWorkUnit hands out a new token and keeps it open until closeWorkUnit; closing a token that
 * is not open (unknown or closed already) throws ReadOnlyException.
 */
public class ReadOnlyHandler {

	private static final ReadOnlyHandler INSTANCE = new ReadOnlyHandler();

	private final Set<Object> openUnits = ConcurrentHashMap.newKeySet();

	private ReadOnlyHandler() {
	}

	public static ReadOnlyHandler getInstance() {
		return INSTANCE;
	}

	public Object openWorkUnit(String description) throws ReadOnlyException {
		Object unit = new Object() {
			public String toString() {
				return description;
			}
		};
		openUnits.add(unit);
		return unit;
	}

	public void closeWorkUnit(Object unit) throws ReadOnlyException {
		if (unit == null || !openUnits.remove(unit)) {
			throw new ReadOnlyException("Work unit [" + unit + "] is not open");
		}
	}
}
