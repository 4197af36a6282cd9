package com.torberel.config.fwk;

/**
 * Lock protocol shared by managers, plugins and configurables. isLockedBy returns an empty string,
 * not null, when unlocked. lock waits up to timeout for a foreign lock and holds it for duration.
 * unlock reports success as a boolean.
 */
public interface ILockable
{
    /**
     * Returns the owner of the lock, or empty String if not locked.
     * 
     * @return the lock-owner
     */
    public String isLockedBy() throws LockConfigException;

    /**
     * Returns TRUE if this <code>ILockable</code> is locked by current
     * <code>IConfigManager</code>, or more exactly by its owner
     * 
     * @return TRUE if locked by the current IConfigManager.
     */
    public boolean isLockedByMe() throws LockConfigException;

    /**
     * Tries to the get the <code>ILockable</code> lock.
     * 
     * @param duration
     *            duration of lock
     * @param timeout
     *            timeout for locking
     * 
     * @throws DependentLockConfigException
     * @throws AlreadyExistLockConfigException
     */
    public void lock(long duration, long timeout) throws LockConfigException, AlreadyExistLockConfigException, DependentLockConfigException;

    /**
     * Unlock the <code>ILockable</code>.
     * 
     * @return TRUE if the unlock was successfull.
     */
    public boolean unlock() throws LockConfigException;
}
