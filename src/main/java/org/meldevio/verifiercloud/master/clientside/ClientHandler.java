/*
 * Contract for starting and stopping the master's handling of client connections and for counting
 * the clients currently connected.
 */
package org.meldevio.verifiercloud.master.clientside;

import org.meldevio.verifiercloud.global.networking.establishing.server.ServerInitializationException;

public interface ClientHandler {
  void startClientHandling() throws ServerInitializationException;

  void stopClientHandling();

  int getNumberOfClients();
}
