/*
 * Keeps process-wide static state for the config framework: the IConfigurationAccess facade, an
 * instance id, the thread system and executor, the class-loading context and a lazily built
 * default resource provider. The hosting service is expected to call the setters first:
 * getInstance throws until setConfigurationAccess has run, createConfigResource needs
 * setLoadContext, and shutDownThreadExecutor needs setThreadExecutor. Resource classes are found
 * by falling back from provider loaders to a default loader and then to all registered loaders.
 * Threads go through the thread system when one is set and start directly otherwise.
 */
package com.torberel.config.fwk;

import com.sap.engine.frame.core.load.LoadContext;
import com.sap.engine.frame.core.thread.ThreadSystem;
import com.sap.engine.frame.core.thread.execution.Executor;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.config.service.provider.IConfigResourceProvider;

import java.util.Enumeration;

/**
 * The Configuration object represents the entire configuration. It's basically a facade to several singleton
 * implementations.
 */

public final class Configuration
{

	/**
	 * Prepended to a provider id that has no loader of its own, so "x" is retried as
	 * DEFAULT_PROVIDER + "x".
	 */
	private static final String DEFAULT_PROVIDER = "sap.com/";
    /**
     * Tried after the provider-specific loaders fail and before scanning all registered loaders.
     */
    private static final String DEFAULT_CLASS_LOADER = "sap.com" + "/" + "com.sap.portal.runtime.config.component";

	private static final Location LOC = Location.getLocation(Configuration.class);

	private static final String defaultProviderName = "com.torberel.config.service.provider.DefaultConfigResourceProvider";

	private static ThreadSystem threadSystem = null;

	private static IConfigurationAccess configAccess = null;

	/**
	 * Volatile so the unlocked first check in getDefaultProvider sees an instance created under
	 * the class lock.
	 */
	private static volatile IConfigResourceProvider defaultProvider = null;

	/**
	 * Set after a failed instantiation; defaultProvider then stays null, so each later call
	 * retries inside the lock.
	 */
	private static boolean noProvider = false;

    private static LoadContext loadContext;

    private static Executor threadExecutor = null;

	public static IConfigurationAccess getInstance() throws InitialConfigException
	{
		// Null until setConfigurationAccess runs, and again if null is passed to it later.
		if (configAccess == null)
		{
			throw new InitialConfigException("The Config Framework is not initialized properly!\nPossible reason: The config framework service has been stopped!");
		}
        return configAccess;
	}

	public static void setConfigurationAccess(IConfigurationAccess configAccess)
	{
		Configuration.configAccess = configAccess;
	}

	private static String instanceID;

	public static String getInstanceID()
	{
		return instanceID;
	}

	public static void setInstanceID(String instID)
	{
		instanceID = instID;
	}

	/*************************************
	 * 
	 * THREAD SYSTEM
	 * 
	 *************************************/

	public static void setThreadSystem(Object threadSystem)
	{
		String METHOD = "setThreadSystem";
		LOC.entering(METHOD, new Object[] { threadSystem });

		// A null argument leaves any earlier thread system in place; only cleanThreadSystem clears
		// it.
		if (threadSystem == null)
		{
			LOC.debugT(METHOD, "The specified system thread is null.");
			LOC.exiting(METHOD);
			return;
		}

		if (threadSystem instanceof ThreadSystem)
		{
			LOC.infoT(METHOD, "threadSystem instanceof ThreadSystem.");
			Configuration.threadSystem = (ThreadSystem) threadSystem;
			LOC.exiting(METHOD);
		} else
		{
			LOC.debugT(METHOD, "The specified system thread must be instance of ThreadSystem.");

			IllegalArgumentException e = new IllegalArgumentException(
					"Parameter must be of type 'com.sap.engine.frame.core.thread.ThreadSystem'");
			LOC.throwing(e);

			throw e;
		}
	}

	public static void cleanThreadSystem()
	{
		threadSystem = null;
	}

    /**
     * Requires a prior successful setThreadExecutor; destroyExecutor is called only while a thread
     * system is still set, and the executor field is cleared either way.
     */
    public static void shutDownThreadExecutor()
    {
        threadExecutor.forceShutdown();
        if (threadSystem != null)
        {
            threadSystem.destroyExecutor(threadExecutor);
        }
        threadExecutor = null;
    }

    /**
     * Loads resourceId as a class name and instantiates it with its no-argument constructor,
     * trying the loader named providerId, then the DEFAULT_PROVIDER-prefixed name, then
     * DEFAULT_CLASS_LOADER, then every registered loader; setLoadContext must have run. Returns
     * null when no loader finds the class or instantiation fails, the latter being logged.
     */
    public static Object createConfigResource(String resourceId, String providerId)
    {
        final String subLoc = "createConfigResource";
        LOC.entering(subLoc, new Object[] { resourceId, providerId });
        Object result = null;
        ClassLoader loader = null;
        Class resourceClass = null;

        // A null providerId goes straight to the default loader.
        if (providerId != null)
        {
            loader = loadContext.getClassLoader(providerId);
            if (loader == null)
            {
                loader = loadContext.getClassLoader(DEFAULT_PROVIDER + providerId);
            }
            if (loader != null)
            {
                try
                {
                    resourceClass = loader.loadClass(resourceId);
                } catch (ClassNotFoundException e)
                {
                    //do nothing
                }
            }
        }
        if (resourceClass == null)
        {
            loader = loadContext.getClassLoader(DEFAULT_CLASS_LOADER);
            if (loader != null)
            {
                try
                {
                    resourceClass = loader.loadClass(resourceId);
                } catch (ClassNotFoundException e)
                {
                    //do nothing
                }
            }
            if (resourceClass == null)
            {
                resourceClass = iterateLoaders(resourceId);
            }
        }
        if (resourceClass != null)
        {
            try
            {
                result = resourceClass.newInstance();
            } catch (Exception e)
            {
                LOC.traceThrowableT(Severity.ERROR, subLoc, "Cannot instantiate class [" + resourceId + "]", e);
            }
        }

        LOC.exiting(subLoc, result);
        return result;
    }

    /**
     * Every registered loader is tried even after a match; a loader that cannot find the class
     * leaves result unchanged, so the last loader able to load it supplies the class.
     */
    private static Class iterateLoaders(String resourceId)
    {
        final String subLoc = "iterateLoaders";
        LOC.entering(subLoc, new Object[] { resourceId });
        Class result = null;
        Enumeration<String> enumeration = loadContext.listLoaders();
        while (enumeration.hasMoreElements())
        {
            String name = enumeration.nextElement();
            ClassLoader loader = loadContext.getClassLoader(name);
            try
            {
                result = loader.loadClass(resourceId);
            } catch (ClassNotFoundException e)
            {
                //do nothing
            }
        }
        if (result == null)
        {
            LOC.errorT(subLoc, "Cannot find class [" + resourceId + "] in registered loaders");
        }

        return result;
    }

    /**
     * Double-checked lazy creation: the volatile read skips locking once an instance exists, and
     * the repeated null check inside the lock lets concurrent callers create at most one. A
     * failure is logged and yields null.
     */
    public static IConfigResourceProvider getDefaultProvider()
	{
		final String METHOD = "getDefaultProvider";
		LOC.entering(METHOD);

		if (defaultProvider == null || noProvider)
		{
			LOC.infoT(METHOD, "defaultProvider = " + defaultProvider + ", noProvider = " + noProvider + ".");

			synchronized (Configuration.class)
			{
				if (defaultProvider == null)
				{
					LOC.infoT(METHOD, "The default provider is null.");

					try
					{
						Class defProvider = Class.forName(defaultProviderName);
						defaultProvider = (IConfigResourceProvider) defProvider.newInstance();
						noProvider = false;
					} catch (Exception e)
					{
						String errMsg = "getDefaultProvider: The default resource provider " + defaultProviderName
								+ " is not available.";
						LOC.traceThrowableT(Severity.ERROR, errMsg, e);
						noProvider = true;
					}
				}
			}
		}
		LOC.exiting(METHOD, new Object[] { defaultProvider });
		return defaultProvider;
	}

	public static void startThread(Thread thread, boolean systemThread)
	{
		final String METHOD = "startThread";
		// Entry is logged only when path tracing is enabled, sparing the argument array and boxing
		// otherwise.
		if(LOC.bePath()) 
		{
			LOC.entering(METHOD, new Object[] { thread, Boolean.valueOf(systemThread) });
		}
		
		// systemThread only matters when a thread system is set; the direct start ignores it.
		if (threadSystem != null)
		{
			LOC.infoT(METHOD, "The system  thread is available -> start it.");
			threadSystem.startThread(thread, systemThread);
		} else
		{
			LOC.infoT(METHOD, "No system  thread is available -> start the specified param thread.");
			thread.start();
		}
		LOC.exiting(METHOD);
	}

    public static void setLoadContext(LoadContext loadContext)
    {
        Configuration.loadContext = loadContext;
    }

    public static void setThreadExecutor(ThreadSystem threadSystem, String name, int maxConcurrency, int maxQueueSize)
    {
        final String METHOD = "setThreadExecutor";
        LOC.entering(METHOD, new Object[] { threadSystem });

        // A null thread system is logged and leaves any existing executor in place.
        if (threadSystem == null)
        {
            LOC.errorT(METHOD, "The specified thread system is null, the thread executor cannot be initialized");
            LOC.exiting(METHOD);
            return;
        }
        if (LOC.beDebug())
        {
            LOC.debugT(METHOD,
                    "Initializing the thread executor - " + name + " with queue size: " + maxQueueSize +
                            " and max threads in parallel: " + maxConcurrency);
        }
        threadExecutor = threadSystem.createExecutor(name, maxConcurrency, maxQueueSize);
        LOC.exiting(METHOD);
    }

	public static ThreadSystem getThreadSystem()
	{
		return threadSystem;
	}

    public static Executor getThreadExecutor()
    {
        return threadExecutor;
    }
}
