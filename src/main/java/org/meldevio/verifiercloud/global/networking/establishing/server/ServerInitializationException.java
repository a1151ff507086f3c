package org.meldevio.verifiercloud.global.networking.establishing.server;

/**
 * Thrown if a listening server cannot be started.
 */
public class ServerInitializationException extends Exception {

  private static final long serialVersionUID = 1L;

  public ServerInitializationException(String message) {
    super(message);
  }
}
