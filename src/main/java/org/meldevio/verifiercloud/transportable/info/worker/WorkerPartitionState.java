package org.meldevio.verifiercloud.transportable.info.worker;

/**
 * States of a partition to track the operations.
 *
 */
public enum WorkerPartitionState {

  /**
   * First constant, so it has ordinal 0 and comes first in the enum's natural order.
   */
  INITIALIZING,

  /**
   * Worker is currently searching for a run.
   */
  PREPARING_RUN,

  /**
   * Worker is currently processing a assigned run.
   */
  PROCESSING_RUN,

  /**
   * Worker is currently preparing output files and cleaning up.
   */
  FINISHING_RUN,

  /**
   * Execution in worker was stopped.
   */
  EXECUTION_STOPPED,

  /**
   * Runs in error.
   */
  ERROR;
}
