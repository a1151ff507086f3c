package org.meldevio.verifiercloud.client.network;

/**
 * Listener for the master connection, with one event.
 */
public interface ConnectionEventHandler {
  /**
   * Called when the connection to the master is lost.
   */
  void onConnectionLost();
}
