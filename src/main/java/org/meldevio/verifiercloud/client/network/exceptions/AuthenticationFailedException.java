package org.meldevio.verifiercloud.client.network.exceptions;

/**
 * This exception can occur when the master replied an authentication error.
 */
public class AuthenticationFailedException extends MasterCommunicationException {
  
  /**
   * Carries the master's error text unchanged as the exception message.
   */
  public AuthenticationFailedException(String message) {
    super(message);
  }

}
