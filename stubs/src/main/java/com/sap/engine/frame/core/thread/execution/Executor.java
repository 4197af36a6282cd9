/* Stand-in for the host server's thread system: a named pool that runs tasks asynchronously. */
package com.sap.engine.frame.core.thread.execution;

public interface Executor {

	/** Runs the task on a pool thread; a full queue or a shut-down pool rejects it with an unchecked exception. */
	void execute(Runnable task);

	/** Stops taking tasks and interrupts the running ones. */
	void forceShutdown();
}
