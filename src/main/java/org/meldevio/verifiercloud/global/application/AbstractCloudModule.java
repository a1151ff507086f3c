/*
 * A Guice module base for cloud components that adds an initialize step, which can fail with
 * ApplicationInitializationException, and a helper that rejects an empty master hostname.
 */
package org.meldevio.verifiercloud.global.application;

import com.google.inject.AbstractModule;

public abstract class AbstractCloudModule extends AbstractModule {

  protected static void requireMasterHostname(String masterHostname) throws ApplicationInitializationException {
    // Only the empty string is rejected; a null hostname throws NullPointerException instead.
    if (masterHostname.isEmpty()) {
      throw new ApplicationInitializationException("Cannot start worker without master hostname.");
    }
  }

  public abstract void initialize() throws ApplicationInitializationException;
}
