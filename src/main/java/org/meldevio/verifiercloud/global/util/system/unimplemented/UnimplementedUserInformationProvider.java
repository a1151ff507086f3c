package org.meldevio.verifiercloud.global.util.system.unimplemented;

import com.google.common.collect.ImmutableSet;

import org.meldevio.verifiercloud.global.util.system.SystemEnvironmentException;
import org.meldevio.verifiercloud.global.util.system.UserInformationProvider;

/**
 * Every method throws the unchecked UnsupportedOperationException, so handlers written for
 * SystemEnvironmentException do not see it.
 */
public class UnimplementedUserInformationProvider implements UserInformationProvider {

  @Override
  public boolean isOtherUserLoggedIn() throws SystemEnvironmentException {
    throw new UnsupportedOperationException("Implementation missing for this operating system.");
  }

  @Override
  public ImmutableSet<String> getActiveUsers() throws SystemEnvironmentException {
    throw new UnsupportedOperationException("Implementation missing for this operating system.");
  }

  @Override
  public ImmutableSet<String> getActivePrograms() throws SystemEnvironmentException {
    throw new UnsupportedOperationException("Implementation missing for this operating system.");
  }
}
