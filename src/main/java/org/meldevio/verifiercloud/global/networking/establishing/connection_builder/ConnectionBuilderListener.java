package org.meldevio.verifiercloud.global.networking.establishing.connection_builder;

import java.net.Socket;

/**
 * A listener to ConnectionBuilder
 */
public interface ConnectionBuilderListener {

  /**
   * Do something with the newly established connection.
   *
   * @param connection The socket of the new connection
   */
  void acceptSocket(Socket connection);

  /**
   * The connection to a particular target has failed.
   * This is called if the host is unknown, if all connection attempts failed,
   * or if the connection task was stopped.
   *
   * If a call to {@code acceptSocket} has happened before, this method will not be called.
   *
   * @param hostname the host that could not be connected
   * @param port the port that could not be connected
   * @param errorMessage a description of the failure
   */
  void connectionFailed(String hostname, int port, String errorMessage);
}
