package org.meldevio.verifiercloud.global.application;

/**
 * A generic service that can be started and stopped.
 */
public interface ApplicationService {

  /**
   * Starts the service.
   *
   * <p>It must not be called two times without a call of
   * {@link #stop()} in between. If called two times without an intermediate
   * call of {@link #stop()}, the behaviour is implementation-specific.
   */
  void start();

  /**
   * Stops the service.
   *
   * <p>It must be invoked after {@link #start()}. If called two times without
   * an intermediate call of {@link #start()}, the behaviour is implementation-
   * specific.
   */
  void stop();
}
