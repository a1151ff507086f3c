/*
 * Implements WebAppReloader without touching any container: both reload variants only increment
 * one shared counter, which getReloadCounter exposes so callers can check how many reloads were
 * requested.
 */
package org.meldevio.verifiercloud.client.applications.webclient.exception_handling;

import org.meldevio.verifiercloud.client.applications.webclient.api.DefaultWebClientAPI;
import org.meldevio.verifiercloud.global.application.ApplicationInitializationException;

public class DummyWebAppReloader implements WebAppReloader {
  
  private int reloadCounter = 0;

  @Override
  public void reload() throws ApplicationInitializationException {
    reloadCounter++;
  }

  @Override
  public void reload(DefaultWebClientAPI webClientAPI) throws ApplicationInitializationException {
    reloadCounter++;
  }

  public int getReloadCounter() {
    return reloadCounter;
  }
}
