/* Stand-in for the host server's thread system: threads and executors on java.util.concurrent, a context per thread. */
package com.sap.engine.frame.core.thread;

import com.sap.engine.frame.core.thread.execution.Executor;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadSystem {

	private final ThreadLocal<ThreadContext> contexts = ThreadLocal.withInitial(ThreadContext::new);

	public ThreadSystem() {
	}

	/** Runs the task on a new thread. The flag is not used by this stand-in. */
	public void startThread(Runnable task, boolean systemThread) {
		new Thread(task).start();
	}

	/** The calling thread's context; new threads start with an empty one. */
	public ThreadContext getThreadContext() {
		return contexts.get();
	}

	/** A pool of at most maxConcurrency threads (named after name) and a queue of at most maxQueueSize tasks. */
	public Executor createExecutor(String name, int maxConcurrency, int maxQueueSize) {
		return new PoolExecutor(name, maxConcurrency, maxQueueSize);
	}

	public void destroyExecutor(Executor executor) {
		executor.forceShutdown();
	}

	private static final class PoolExecutor implements Executor {

		private final ThreadPoolExecutor pool;

		PoolExecutor(String name, int maxConcurrency, int maxQueueSize) {
			AtomicInteger count = new AtomicInteger();
			pool = new ThreadPoolExecutor(maxConcurrency, maxConcurrency, 60, TimeUnit.SECONDS,
					new ArrayBlockingQueue<>(maxQueueSize), task -> new Thread(task, name + " " + count.incrementAndGet()));
			pool.allowCoreThreadTimeOut(true);
		}

		public void execute(Runnable task) {
			pool.execute(task);
		}

		public void forceShutdown() {
			pool.shutdownNow();
		}
	}
}
