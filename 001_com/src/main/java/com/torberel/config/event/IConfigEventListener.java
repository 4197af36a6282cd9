package com.torberel.config.event;

import java.util.EventListener;

/**
 * The listener interface for receiving config events.
 * 
 * 
 */
public interface IConfigEventListener extends EventListener {
	/**
	 * Identifies the listener. The service can also remove a listener by a string.
	 */
	public String getConfigListenerId();

	public void configEvent(ConfigEvent event);

}
