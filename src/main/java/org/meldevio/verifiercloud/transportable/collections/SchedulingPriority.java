package org.meldevio.verifiercloud.transportable.collections;

/**
 * Represents the possible priorities of a scheduled run.
 * The more urgent a priority is, the earlier the run will be executed.
 */
public enum SchedulingPriority {

  /**
   * Urgent runs are done before all others.
   */

  URGENT,

  /**
   * High priority runs are done in preference to others.
   */
  HIGH,

  /**
   * Low priority runs are done if nothing else needs to be done.
   */
  LOW,

  /**
   * Idle priority runs are done only if there are available processes.
   */
  IDLE

}
