/* Stand-in for the host server's content service: the component's own configuration, kept across its transactions. */
package com.sap.engine.services.content.handler.api;

import com.sap.engine.frame.core.configuration.Configuration;

public class TransactionContext {

	private final Configuration contentSubConfig;

	public TransactionContext(Configuration contentSubConfig) {
		this.contentSubConfig = contentSubConfig;
	}

	public Configuration getContentSubConfig() {
		return contentSubConfig;
	}
}
