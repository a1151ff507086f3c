package org.meldevio.verifiercloud.client.applications.webclient.exception_handling;

import org.meldevio.verifiercloud.client.applications.webclient.api.DefaultWebClientAPI;
import org.meldevio.verifiercloud.global.application.ApplicationInitializationException;

/**
 * Reloads the web application by triggering a
 * {@link org.glassfish.jersey.server.spi.ContainerLifecycleListener#onReload(org.glassfish.jersey.server.spi.Container)}
 * event.
 * 
 *
 */
public interface WebAppReloader {

  /**
   * Reload the web application with current configuration.
   * 
   * @throws ApplicationInitializationException If the web application can not be reloaded.
   */
  public abstract void reload() throws ApplicationInitializationException;

  /**
   * @param webClientAPI A new configuration for the web application.
   * @throws ApplicationInitializationException If the web application can not be reloaded.
   *
   */
  public abstract void reload(DefaultWebClientAPI webClientAPI)
      throws ApplicationInitializationException;

}
