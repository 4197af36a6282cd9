package com.torberel.config.fwk;

import java.io.Serializable;

/**
 * Base class of the framework's typed string constants (config types, text tokens, info tokens,
 * event types and parameters). An instance stands for its value: getValue and toString both
 * return it.
 */
public class Enumerate implements Serializable {

	private static final long serialVersionUID = -3218745127719345622L;

	private final String value;

	public Enumerate(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}

	public String toString() {
		return this.value;
	}
}
