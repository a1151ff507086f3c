/*
 * Three client access levels: ADMIN meets every requirement, an UNAUTHENTICATED requirement
 * accepts anyone, and otherwise the levels must match exactly.
 */
package org.meldevio.verifiercloud.master.clientside;

public enum ClientAccessLevel {
  UNAUTHENTICATED, USER, ADMIN;

  public static boolean isSufficientLevel(ClientAccessLevel requiredLevel, ClientAccessLevel actualLevel) {
    return actualLevel == ADMIN || requiredLevel == UNAUTHENTICATED || requiredLevel == actualLevel;
  }
}
