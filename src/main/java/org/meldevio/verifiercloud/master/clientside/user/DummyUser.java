/*
 * A User implementation whose name is fixed and empty.
 */
package org.meldevio.verifiercloud.master.clientside.user;

public class DummyUser implements User {

  @Override
  public String getName() {
    return "";
  }
}
