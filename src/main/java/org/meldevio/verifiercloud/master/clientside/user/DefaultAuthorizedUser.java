/*
 * Authorized identity for a named user at a given level. Only same-package code can create one,
 * because the constructor is package-private. It reports the user as known, and two instances are
 * equal when both user and level match.
 */
package org.meldevio.verifiercloud.master.clientside.user;

import static com.google.common.base.Preconditions.checkNotNull;

import java.util.Objects;

import org.meldevio.verifiercloud.master.clientside.ClientAccessLevel;

public class DefaultAuthorizedUser implements AuthorizedUser {

  private final User user;
  private final ClientAccessLevel level;

  /**
   * A null name or level fails fast with NullPointerException; the name is wrapped in a new
   * DefaultUser.
   */
  DefaultAuthorizedUser(String name, ClientAccessLevel level) {
    checkNotNull(name);
    this.level = checkNotNull(level);
    user = new DefaultUser(name);
  }

  @Override
  public User getUser() {
    return user;
  }

  @Override
  public boolean isUserKnown() {
    return true;
  }

  @Override
  public ClientAccessLevel getLevel() {
    return level;
  }

  @Override
  public int hashCode() {

    // Hashes the same two fields that equals compares, so equal instances share a hash code.
    return Objects.hash(user, level);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof DefaultAuthorizedUser)) {
      return false;
    }

    DefaultAuthorizedUser other = (DefaultAuthorizedUser) obj;

    return level.equals(other.level) && user.equals(other.user);
  }

  @Override
  public String toString() {
    return user + ":" + level;
  }
}
