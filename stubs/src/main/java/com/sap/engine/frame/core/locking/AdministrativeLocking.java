/* Stand-in for the host server's administrative locking: locks in memory per namespace and key, with owner and user. */
package com.sap.engine.frame.core.locking;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A namespace must be reserved once before it is used. A key has at most one holder; every mode
 * is exclusive. Locking again with the holding owner changes nothing and one unlock by that owner
 * releases the key; unlocking a key the owner does not hold does nothing. lock waits up to
 * wait milliseconds for another owner to release the key.
 */
public class AdministrativeLocking {

	private final Map<String, String> namespaces = new HashMap<>();
	private final Map<List<String>, Holder> locks = new HashMap<>();
	private long owners;

	public AdministrativeLocking() {
	}

	public synchronized String createUniqueOwner() {
		return "owner" + (++owners);
	}

	public synchronized void reserveNamespace(String namespace, String description) throws TechnicalLockException {
		if (namespaces.containsKey(namespace)) {
			throw new TechnicalLockException("Namespace [" + namespace + "] is already reserved");
		}
		namespaces.put(namespace, description);
	}

	public synchronized void lock(String owner, String namespace, String key, char mode, String user, int wait)
			throws LockException {
		if (!namespaces.containsKey(namespace)) {
			throw new LockException("Namespace [" + namespace + "] is not reserved");
		}
		List<String> id = List.of(namespace, key);
		long deadline = System.currentTimeMillis() + Math.max(0, wait);
		Holder holder;
		while ((holder = locks.get(id)) != null && !holder.owner.equals(owner)) {
			long left = deadline - System.currentTimeMillis();
			if (left <= 0) {
				throw new LockException("[" + namespace + ", " + key + "] is locked by [" + holder.user + "]");
			}
			try {
				wait(left);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new LockException("Interrupted while waiting for [" + namespace + ", " + key + "]");
			}
		}
		if (holder == null) {
			locks.put(id, new Holder(owner, user));
		}
	}

	/** The flag is not used by this stand-in. */
	public synchronized void unlock(String owner, String namespace, String key, char mode, boolean flag)
			throws TechnicalLockException {
		checkReserved(namespace);
		List<String> id = List.of(namespace, key);
		Holder holder = locks.get(id);
		if (holder != null && holder.owner.equals(owner)) {
			locks.remove(id);
			notifyAll();
		}
	}

	/** The holders of the key: none or one. */
	public synchronized LockEntry[] getLocks(String namespace, String key) throws TechnicalLockException {
		checkReserved(namespace);
		Holder holder = locks.get(List.of(namespace, key));
		return holder == null ? new LockEntry[0] : new LockEntry[] { new LockEntry(holder.user) };
	}

	private void checkReserved(String namespace) throws TechnicalLockException {
		if (!namespaces.containsKey(namespace)) {
			throw new TechnicalLockException("Namespace [" + namespace + "] is not reserved");
		}
	}

	private static final class Holder {

		final String owner;
		final String user;

		Holder(String owner, String user) {
			this.owner = owner;
			this.user = user;
		}
	}
}
