/*
 * Identity for a caller without a known user: level UNAUTHENTICATED and isUserKnown false. getUser
 * throws, so callers must check isUserKnown first.
 */
package org.meldevio.verifiercloud.master.clientside.user;

import org.meldevio.verifiercloud.master.clientside.ClientAccessLevel;

public class UnknownUnauthorizedUser implements AuthorizedUser {

  @Override
  public User getUser() {
    throw new RuntimeException("UnkownAuthorizedUser does not contain a User.");
  }

  @Override
  public boolean isUserKnown() {
    return false;
  }

  @Override
  public ClientAccessLevel getLevel() {
    return ClientAccessLevel.UNAUTHENTICATED;
  }

  @Override
  public int hashCode() {

    // Every instance is equal to every other, so all share one constant hash.
    return 31;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof UnknownUnauthorizedUser;
  }

  @Override
  public String toString() {
    return "<"+this.getClass().getSimpleName()+">";
  }
}
