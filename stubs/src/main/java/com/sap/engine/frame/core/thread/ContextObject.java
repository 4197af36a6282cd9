/* Stand-in for the host server's thread system: an object a thread context holds under a name. */
package com.sap.engine.frame.core.thread;

public interface ContextObject {
}
