package org.meldevio.verifiercloud.client.network.exceptions;

/**
 * Parent class for client exceptions defined in this module.
 */
abstract public class MasterCommunicationException extends Exception {

  public MasterCommunicationException(String message) {
    super(message);
  }

  /**
   * Keeps e as the cause, and the message becomes e's toString text.
   */
  public MasterCommunicationException(Exception e) {
    super(e);
  }
}
