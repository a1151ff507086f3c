package org.meldevio.verifiercloud.global.util.system;

import com.google.common.collect.ImmutableSet;

/**
 * Queries about who and what runs on the current host. Failures surface as
 * SystemEnvironmentException.
 */
public interface UserInformationProvider {
  /**
   * Tests if there are other users logged into the current system.
   *
   * @return True if there are other users logged in.
   * @throws SystemEnvironmentException If the system is configured in an unexpected way.
   */
  boolean isOtherUserLoggedIn() throws SystemEnvironmentException;

  /**
   * Returns a set of usernames which are currently active on the current system.
   */
  ImmutableSet<String> getActiveUsers() throws SystemEnvironmentException;

  /**
   * Returns a set of program names that are currently running on the system.
   */
  ImmutableSet<String> getActivePrograms() throws SystemEnvironmentException;
}
