/*
 * Pairs a caller's optional user identity with the access level granted to it.
 */
package org.meldevio.verifiercloud.master.clientside.user;

import org.meldevio.verifiercloud.master.clientside.ClientAccessLevel;

public interface AuthorizedUser {

  public User getUser();

  public boolean isUserKnown();

  public ClientAccessLevel getLevel();
}
