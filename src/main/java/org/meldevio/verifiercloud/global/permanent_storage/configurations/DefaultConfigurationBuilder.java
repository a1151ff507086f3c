package org.meldevio.verifiercloud.global.permanent_storage.configurations;

/**
 * Supplies the default configuration that a handler starts from.
 */
public interface DefaultConfigurationBuilder<T> {
  /**
   * Builds a new default configuration of the {@link Configuration}.
   */
  public T getDefaultConfiguration();
}
