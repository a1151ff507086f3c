/*
 * Callback that receives the client whose connection to the master closed.
 */
package org.meldevio.verifiercloud.master.clientside.client;

public interface ConnectionLostListener {

	public void connectionLost(ClientAbstraction client);
}
