package org.meldevio.verifiercloud.master.scheduler;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

import org.meldevio.verifiercloud.master.clientside.user.User;
import org.meldevio.verifiercloud.master.scheduler.exceptions.IllegalSecondCallException;
import org.meldevio.verifiercloud.transportable.collections.RunCollection;
import org.meldevio.verifiercloud.transportable.collections.SchedulingPriority;
import org.meldevio.verifiercloud.transportable.info.master.RunCollectionSummary;
import org.meldevio.verifiercloud.transportable.run.RunResult;
import org.meldevio.verifiercloud.transportable.run.constraints.requirements.ScheduledRequirements;

/**
 * Scheduled run collections are the interface between
 * {@link Scheduler schedulers} and users. Users can add
 * {@link RunCollection}s to a scheduler, which handles priority and
 * distribution for them.
 */
public interface ScheduledRunCollection {

  /**
   * Cancels the whole run collection and causes its runs
   * to be removed from the runs to be done.
   */
  void cancelRunCollection();

  /**
   * Updates the priority of run collection.
   * May rearrange the schedule's sequence.
   * 
   * @param newPriority the new priority
   */
  void setPriority(final SchedulingPriority newPriority);

  /**
   * Can only be called once.
   * 
   * @return results
   * @throws IllegalSecondCallException on second call
   */
  List<ListenableFuture<RunResult>> getResults() throws IllegalSecondCallException;

  /**
   * DefaultScheduler maps each run of this collection to the scheduled collection.
   */
  RunCollection getRunCollection();

  SchedulingPriority getPriority();

  ScheduledRequirements getRequirements();

  /**
   * DefaultScheduler.abortRunCollection requires this to be true.
   */
  boolean isCanceled();

  /**
   * Once this is true after a result arrives, DefaultScheduler removes the collection from its
   * user map and from the history.
   */
  boolean isCompleted();

  User getOwner();

  boolean isDetachable();

  RunCollectionSummary getSummary();
}
