/* Stand-in for the host server's content service: makes one transaction per content operation. */
package com.sap.engine.services.content.handler.api;

public interface TransactionFactory {

	ContentTransaction getTransactionInstance(TransactionContext context);
}
