/*
 * Raised when the client's authorization state differs from the one an operation requires; it
 * extends Exception directly, not MasterCommunicationException.
 */
package org.meldevio.verifiercloud.client.network.exceptions;

import org.meldevio.verifiercloud.client.network.ClientAuthorizationState;

public class InsufficientRightsException extends Exception {

  private static final long serialVersionUID = -5577006507362364925L;

  public InsufficientRightsException(ClientAuthorizationState requiredState, ClientAuthorizationState actualState) {
    super("Required state is " + requiredState + " but actual state is " + actualState + '.');
  }

}
