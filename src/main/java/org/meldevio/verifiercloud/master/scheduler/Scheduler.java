package org.meldevio.verifiercloud.master.scheduler;

import org.meldevio.verifiercloud.master.clientside.user.User;
import org.meldevio.verifiercloud.transportable.collections.RunCollection;
import org.meldevio.verifiercloud.transportable.info.master.SchedulerSummary;

/**
 * Takes run collections from owners and returns a handle the scheduler controls. It also reports a
 * summary of its state.
 */
public interface Scheduler {

  /**
   * Add a run collection which is to be scheduled.
   *
   * @param rc The run collection which is to be scheduled
   * @param owner who has sent the run collection
   * @param urgent whether the run collection is urgent
   * @return The corresponding resulting and by the scheduler controllable run collection
   */
  ScheduledRunCollection addRunCollection(RunCollection rc, User owner, boolean urgent);

  /**
   * Get a summary with information about the scheduler.
   *
   * @return Return a summary information about the scheduler
   */
  SchedulerSummary getSchedulerSummary();
}
