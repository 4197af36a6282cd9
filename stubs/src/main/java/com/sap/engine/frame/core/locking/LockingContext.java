/* Stand-in for the host server's locking: the core's access to administrative locking. */
package com.sap.engine.frame.core.locking;

public class LockingContext {

	private final AdministrativeLocking administrativeLocking;

	public LockingContext(AdministrativeLocking administrativeLocking) {
		this.administrativeLocking = administrativeLocking;
	}

	public AdministrativeLocking getAdministrativeLocking() {
		return administrativeLocking;
	}
}
