/*
 * Minimal user abstraction exposing only the user's name.
 */
package org.meldevio.verifiercloud.master.clientside.user;

public interface User {

  public String getName();
}
