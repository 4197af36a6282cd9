/* Stand-in for the host server's security library: the user a thread runs for, kept in its thread context under "security". */
package com.sap.engine.lib.security;

import com.sap.engine.frame.core.thread.ContextObject;

import java.security.Principal;
import java.util.Objects;

/**
 * A launcher or test sets the current thread's user with
 * threadSystem.getThreadContext().setContextObject("security", new SecurityContext(principal)).
 * A thread with no user has no such object at all, so the principal is never null.
 */
public class SecurityContext implements ContextObject {

	private final Principal principal;

	public SecurityContext(Principal principal) {
		this.principal = Objects.requireNonNull(principal, "principal");
	}

	public Principal getPrincipal() {
		return principal;
	}
}
