/* Stand-in for the host server's cluster communication: the answer to a synchronous message. */
package com.sap.engine.frame.cluster.message;

public class MessageAnswer {
}
