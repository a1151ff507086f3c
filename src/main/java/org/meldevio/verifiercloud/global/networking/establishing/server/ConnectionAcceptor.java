package org.meldevio.verifiercloud.global.networking.establishing.server;

import java.net.Socket;

/**
 * An interface to an object that is responsible for handling new incoming connections
 */
public interface ConnectionAcceptor {

  /**
   * Handle a socket that is accepting connections from a server
   *
   * @param socket The new socket
   */
  void acceptSocket(Socket socket);
}
