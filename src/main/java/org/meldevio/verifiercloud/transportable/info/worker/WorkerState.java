package org.meldevio.verifiercloud.transportable.info.worker;

/**
 * Possible queryable states of an Executor instance.
 *
 */
public enum WorkerState {

  /**
   * The worker is partially operational.
   */
  INITIALIZING,

  /**
   * The worker is operational and available for tests.
   */
  AVAILABLE,

  /**
   * A user occupies the worker for a predefined amount of time.
   */
  USER_OCCUPIED,

  /**
   * The worker is in a corrupt state. Most probably the software crashed.
   */
  ERROR,

  /**
   *  The worker was  returned by shutdown call.
   */
  STOPPING;

}
