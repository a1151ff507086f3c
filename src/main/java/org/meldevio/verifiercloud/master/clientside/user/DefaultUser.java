/*
 * A user known only by its name: equality, hash code and toString all use the name, which the
 * constructor rejects when null.
 */
package org.meldevio.verifiercloud.master.clientside.user;

import static com.google.common.base.Preconditions.checkNotNull;

public class DefaultUser implements User {

  private final String name;

  public DefaultUser(String name) {
    this.name = checkNotNull(name);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    // A null obj fails instanceof, so equals returns false.
    return obj instanceof DefaultUser && name.equals(((DefaultUser) obj).name);
  }

  @Override
  public String toString() {
    return name;
  }
}
