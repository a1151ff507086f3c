package org.meldevio.verifiercloud.client.network.exceptions;

/**
 * This exception occurs when a run was canceled.
 */
public class RunCanceledException extends MasterCommunicationException {

  /**
   * Keeps e as the cause, and the message becomes e's toString text.
   */
  public RunCanceledException(Exception e) {
    super(e);
  }

  public RunCanceledException(String message) {
    super(message);
  }

}
