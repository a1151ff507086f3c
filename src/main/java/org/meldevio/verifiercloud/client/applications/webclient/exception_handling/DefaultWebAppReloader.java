/*
 * Holds on to the Jersey container reported by the lifecycle callbacks and uses it to swap in a
 * newly built resource configuration on demand. onStartup and onReload store the container and
 * onShutdown clears it, so a reload only takes effect between startup and shutdown. Both reload
 * variants build a WebClientResourceConfig, with or without the given API object, call initialize
 * on it and pass it to the container's reload. When no container is stored, they print a message
 * to standard error and return normally instead of throwing.
 */
package org.meldevio.verifiercloud.client.applications.webclient.exception_handling;

import com.google.common.base.Optional;

import javax.inject.Singleton;

import org.glassfish.jersey.server.spi.Container;
import org.glassfish.jersey.server.spi.ContainerLifecycleListener;
import org.meldevio.verifiercloud.client.applications.webclient.api.DefaultWebClientAPI;
import org.meldevio.verifiercloud.client.applications.webclient.bootstrapping.AbstractWebClientResourceConfig;
import org.meldevio.verifiercloud.client.applications.webclient.bootstrapping.WebClientResourceConfig;
import org.meldevio.verifiercloud.global.application.ApplicationInitializationException;

/**
 * Reloads the web application by triggering a
 * {@link ContainerLifecycleListener#onReload(Container)}
 * event.
 *
 */
@Singleton
public final class DefaultWebAppReloader
    implements
      ContainerLifecycleListener,
      WebAppReloader {

  /**
   * Absent until onStartup runs, and absent again after onShutdown.
   */
  private Optional<Container> container = Optional.<Container>absent();

  @Override
  public void onStartup(final Container container) {
    this.container = Optional.of(container);
  }

  @Override
  public void onShutdown(final Container container) {
    this.container = Optional.<Container>absent();
  }

  @Override
  public void onReload(final Container container) {
    // Stores the container passed on reload so that later reloads go through it.
    this.container = Optional.of(container);
  }

  @Override
  public void reload(DefaultWebClientAPI webClientAPI) throws ApplicationInitializationException {
    if (container.isPresent()) {

      AbstractWebClientResourceConfig configuration = new WebClientResourceConfig(webClientAPI);
      // Initialized before it is handed to the container; if this throws, the container is not
      // reloaded.
      configuration.initialize();
      container.get().reload(configuration);
    } else {
      // No exception is thrown here, so callers cannot tell a skipped reload from one that
      // succeeded.
      System.err.println("Can not reload the web application"
          + " because the application container is not present");
    }
  }

  @Override
  public void reload() throws ApplicationInitializationException {
    if (container.isPresent()) {

      AbstractWebClientResourceConfig configuration = new WebClientResourceConfig();
      configuration.initialize();
      container.get().reload(configuration);
    } else {
      System.err.println("Can not reload the web application"
          + " because the application container is not present");
    }
  }
}
