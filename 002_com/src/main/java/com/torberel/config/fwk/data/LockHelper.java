/*
 * Maps configuration keys onto the server's administrative locking in its own namespace, reached
 * through a lazily created singleton. Each public method rejects a null key and then runs
 * initialize once, which looks up the locking service and reserves the namespace. lock first asks
 * getLockHolder, which walks from the key up through its parent paths, and refuses when a
 * different user already holds a lock. Each user name maps to one lock owner created on first use
 * and kept for the life of the instance, so lock and unlock by the same user use the same owner.
 * Keys longer than the argument limit are shortened by formatArgument before every locking call.
 */
package com.torberel.config.fwk.data;

import com.sap.engine.frame.core.locking.AdministrativeLocking;
import com.sap.engine.frame.core.locking.LockEntry;
import com.sap.engine.frame.core.locking.LockException;
import com.sap.engine.frame.core.locking.TechnicalLockException;
import com.sap.engine.frame.core.thread.ContextObject;
import com.sap.engine.frame.core.thread.ThreadContext;
import com.sap.engine.lib.security.SecurityContext;
import com.sap.tc.logging.Location;
import com.torberel.config.fwk.AlreadyExistLockConfigException;
import com.torberel.config.fwk.Configuration;
import com.torberel.config.fwk.InitialConfigException;
import com.torberel.config.fwk.LockConfigException;

import java.util.HashMap;

public class LockHelper
{

  private static final Location loc                   = Location.getLocation(LockHelper.class);

  /**
   * Namespace that initialize reserves and that lock, unlock and getLockHolder use.
   */
  public static String          CFG_LOCK_NAMESPACE    = "KMC_CFG";

  public static String          CFG_LOCK_DESCRIPTION  = "KMC Configuration Locking";

  private static LockHelper     mInstance             = null;

  private static int            ARGUMENT_LENGTH       = 150;

  private static int            PADDING_LENGTH        = 9;

  private static char           LOCK_MODE             = 'E';

  private volatile boolean      mInitialized          = false;

  /**
   * User name to lock owner. It is created in initialize and guarded by synchronizing on the map
   * itself.
   */
  private HashMap<String, String>            mUserToOwner          = null;

  private AdministrativeLocking mLocking              = null;

  private String                mServiceUser          = null;

  private LockHelper()
  {
    mInitialized = false;
  }

  /**
   * Synchronized so concurrent first calls share one instance.
   */
  public static synchronized LockHelper getInstance()
  {
    if (mInstance == null)
    {
      mInstance = new LockHelper();
    }
    return mInstance;
  }

  public void lock(String key, long lockTimeout, long waitTimeout) throws LockConfigException,
      AlreadyExistLockConfigException
  {
    final String subLoc = "LockHelper.lock()";
    if (key == null)
    {
      loc.errorT(subLoc, "Null key provided.");
      throw new LockConfigException("Null key provided");
    }
    if (!mInitialized)
    {
      initialize();
    }

    if (loc.beDebug())
    {
      loc.debugT(subLoc, "Try to lock [" + key + "] configuration ...");
    }

    try
    {
      String user = getCurrentUser();

      String lockedBy = getLockHolder(key);
      // The user comparison ignores case, so a lock held under the same name in another case
      // counts as held by this user and the lock request goes ahead.
      if ((lockedBy != null) && !user.equalsIgnoreCase(lockedBy))
      {
        final String msg = "Configuration [" + key + "] already locked by [" + lockedBy + "]";
        throw new AlreadyExistLockConfigException(msg);
      }

      String owner;
      synchronized (mUserToOwner)
      {
        if (!mUserToOwner.containsKey(user))
        {
          // The owner is created once per user name, so later lock and unlock calls by that user
          // act as the same owner.
          mUserToOwner.put(user, mLocking.createUniqueOwner());
        }
        owner = mUserToOwner.get(user);
      }

      mLocking.lock(owner, CFG_LOCK_NAMESPACE,
          formatArgument(key), LOCK_MODE, user, (int) (waitTimeout & 0x7fffffff));

    }
    catch (AlreadyExistLockConfigException e)
    {
      // The refusal built above is rethrown with its message only and is not logged or rewrapped
      // as a LockConfigException.
      throw new AlreadyExistLockConfigException(e.getMessage());
    }
    catch (LockException le)
    {
      final String msg = "Configuration [" + key + "] already locked";
      loc.errorT(subLoc, msg + ": " + le.getMessage());
      // A LockException from the locking service is reported as the key being locked, with the
      // original exception kept as the cause.
      throw new AlreadyExistLockConfigException(msg, le);
    }
    catch (Exception e)
    {
      final String msg = "Error while locking [" + key + "] configuration";
      loc.errorT(subLoc, msg + ": " + e.getMessage());
      throw new LockConfigException(msg, e);
    }
  }

  public void unlock(String key) throws LockConfigException
  {
    final String subLoc = "LockHelper.unlock()";
    if (key == null)
    {
      loc.errorT(subLoc, "Null key provided.");
      throw new LockConfigException("Null key provided");
    }
    if (!mInitialized)
    {
      initialize();
    }

    if (loc.beDebug())
    {
      loc.debugT(subLoc, "Try to unlock [" + key + "] configuration ...");
    }

    try
    {
      String user = getCurrentUser();
      String owner;
      synchronized (mUserToOwner)
      {
        if (!mUserToOwner.containsKey(user))
        {
          // If unlock is the user's first call, a new owner is created here, and that owner has no
          // locks in this namespace.
          mUserToOwner.put(user, mLocking.createUniqueOwner());
        }
        owner = mUserToOwner.get(user);
      }

      // The arguments match those used by lock, namespace, shortened key and mode, so the same
      // entry is addressed.
      mLocking.unlock(owner, CFG_LOCK_NAMESPACE, formatArgument(key), LOCK_MODE,
          false);

    }
    catch (TechnicalLockException e)
    {
      final String msg = "Error while unlocking [" + key + "] configuration";
      loc.errorT(subLoc, msg + ": " + e.getMessage());
      throw new LockConfigException(msg, e);
    }
  }

  public String getLockHolder(String key) throws LockConfigException
  {
    final String subLoc = "LockHelper.getLockHolder()";
    if (key == null)
    {
      loc.errorT(subLoc, "Null key provided.");
      throw new LockConfigException("Null key provided");
    }
    if (!mInitialized)
    {
      initialize();
    }
    String user = null;
    if (loc.beDebug())
    {
      loc.debugT(subLoc, "Getting lock holder for configuration " + key);
    }
    try
    {

      // walk up the path: a lock on a parent path also applies to the key
      String currentKey = key;
      // For "/a/b/c" this checks "/a/b/c", then "/a/b", then "/a". The key itself is always
      // checked (the manager's key is ""); a bare "/" parent is not. Each prefix is shortened by
      // formatArgument the same way lock() shortens it.
      while (currentKey == key || currentKey.trim().length() > 1)
      {
        LockEntry[] locks = mLocking.getLocks(CFG_LOCK_NAMESPACE, formatArgument(currentKey));
        if (locks != null && locks.length > 0)
        {
          // Only the first entry's user is taken. The walk goes from the key upward, so the
          // nearest locked path decides the holder.
          user = locks[0].getUser();
          break;
        }

        int idx = currentKey.lastIndexOf("/");
        // Stops when the key has no slash or only a leading one, so "/a" stops after its own check
        // and "abc" after one check.
        if (idx <= 0)
        {
          break;
        }
        currentKey = currentKey.substring(0, idx);
      }

    }
    catch (TechnicalLockException tle)
    {
      final String msg = "Error while getting the lock holder of [" + key + "] configuration";
      loc.errorT(subLoc, msg + ": " + tle.getMessage());
      throw new LockConfigException(msg, tle);
    }

    if (loc.beDebug())
    {
      loc.debugT("Configuration [" + key + "] is locked by user " + user);
    }

    return user;
  }

  public boolean isLockedBy(String key, String user) throws LockConfigException
  {
    final String subLoc = "LockHelper.isLockedBy()";
    if (key == null)
    {
      loc.errorT(subLoc, "Null key provided.");
      throw new LockConfigException("Null key provided");
    }
    if (!mInitialized)
    {
      initialize();
    }

    if (loc.beDebug())
    {
      loc.debugT(subLoc, "Check whether configuration [" + key + "] is locked by user " + user);
    }

    String lockedBy = getLockHolder(key);
    // When nothing is locked, the result is false. When there is a holder, it is compared with
    // user ignoring case.
    boolean result = lockedBy != null ? user.equalsIgnoreCase(lockedBy) : false;
    if (loc.beDebug())
    {
      loc.debugT(subLoc,  "Configuration [" + key + "] "
          + (result ? " is " : " is not") + " locked by user " + user);
    }
    return result;
  }

  private synchronized void initialize() throws LockConfigException
  {
    final String subLoc = "LockHelper.initialize()";
    // Repeat check inside the synchronized method: a thread that waited while another thread
    // initialized returns here. mInitialized is set only after the map exists, and it is volatile,
    // so a thread that sees true also sees the map and the locking.
    if (mInitialized)
    {
      return;
    }
    try
    {
      mLocking = Configuration.getInstance().getApplicationServiceContext().getCoreContext()
          .getLockingContext().getAdministrativeLocking();

      mLocking.reserveNamespace(CFG_LOCK_NAMESPACE, CFG_LOCK_DESCRIPTION);
      mUserToOwner = new HashMap<String, String>();
      mInitialized = true;
    }
    catch (InitialConfigException ice)
    {
      final String msg = "Failed to get administrative locking";
      loc.errorT(subLoc, msg + ": " + ice.getMessage());
      // On failure mInitialized stays false, so the next call to any public method tries again.
      throw new LockConfigException(msg, ice);
    }
    catch (TechnicalLockException tle)
    {
      final String msg = "Failed to initialize the locking";
      loc.errorT(subLoc, msg + ": " + tle.getMessage());
      throw new LockConfigException(msg, tle);
    }
  }

  public String getCurrentUser() throws LockConfigException
  {
    final String subLoc = "LockHelper.getCurrentUser()";
    String user = null;

    try
    {
      ThreadContext tCtx = Configuration.getInstance().getApplicationServiceContext()
          .getCoreContext().getThreadSystem().getThreadContext();
      if (tCtx != null)
      {
        // The principal comes from the security context object attached to the current thread.
        ContextObject obj = tCtx.getContextObject("security");
        if (obj != null)
        {
          SecurityContext secCtx = (SecurityContext) obj;
          user = secCtx.getPrincipal().getName();
        }
      }

      if (user == null)
      {
        loc.warningT(subLoc, "No user found in context, will use the service user!");
        if (mServiceUser == null)
        {
          // The cast requires Configuration.getInstance() to be a ConfigurationAccess; the
          // description is read once and cached for later calls.
          mServiceUser = ((ConfigurationAccess) Configuration.getInstance())
              .getIConfigClientContext().getDescription();
        }
        user = mServiceUser;
      }
    }
    catch (Exception e)
    {
      loc.errorT(subLoc, "Can not get current user: " + e.getMessage());
      // Any failure here, including a failed cast, is wrapped in a LockConfigException.
      throw new LockConfigException("Can not get current user", e);
    }

    return user;
  }

  // keys longer than the lock argument limit are cut and suffixed with their hash
  private String formatArgument(String key)
  {
    if (key.length() <= ARGUMENT_LENGTH)
    {
      return key;
    }
    // A 200-character key becomes its first 141 characters, then "#", then its hashCode in hex (at
    // most 8 digits), so the result is at most 150 characters.
    return String.format("%1s#%2h", key.substring(0, ARGUMENT_LENGTH - PADDING_LENGTH), key.hashCode());
  }

}
