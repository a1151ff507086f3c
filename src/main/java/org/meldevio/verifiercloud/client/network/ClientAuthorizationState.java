/*
 * Ranks connection states numerically so a required level can be compared with the current one,
 * with higher states satisfying lower requirements.
 */
package org.meldevio.verifiercloud.client.network;

import org.meldevio.verifiercloud.client.network.exceptions.InsufficientRightsException;

public enum ClientAuthorizationState {
  DISCONNECTED(0),
  UNAUTHORIZED(1),
  USER(2),
  ADMIN(3);

  private final int authorizationValue;

  ClientAuthorizationState(int authorizationValue) {
    this.authorizationValue = authorizationValue;
  }

  public static void checkAuthorizationLevel(
      ClientAuthorizationState requiredState, ClientAuthorizationState actualState)
      throws InsufficientRightsException {
    // Example: requiring USER (2) while UNAUTHORIZED (1) throws, but ADMIN (3) passes any check.
    if (requiredState.authorizationValue > actualState.authorizationValue) {
      throw new InsufficientRightsException(requiredState, actualState);
    }
  }


}
