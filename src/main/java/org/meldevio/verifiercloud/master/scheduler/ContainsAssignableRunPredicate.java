package org.meldevio.verifiercloud.master.scheduler;

import com.google.common.base.Predicate;
import com.google.common.collect.Sets;

import java.util.Set;

import org.meldevio.verifiercloud.transportable.run.Run;

/**
 * Predicate to test if a {@code ScheduledRunCollection} contains a {@code Run} which can be assigned, because it has not
 * been assigned to any worker.
 */
class ContainsAssignableRunPredicate implements Predicate<DefaultScheduledRunCollection> {

  private final DefaultScheduler defaultScheduler;

  ContainsAssignableRunPredicate(DefaultScheduler defaultScheduler) {
    this.defaultScheduler = defaultScheduler;
  }

  /**
   * Cheap check first: fewer assigned runs than unfinished runs here means at least one unfinished
   * run is unassigned. For example, 2 assigned and 3 unfinished. The set difference below is only
   * computed otherwise.
   */
  @Override
  public boolean apply(DefaultScheduledRunCollection runCollection) {
    // Return true if the number of assigned runs is less than the number of unfinished runs. Then,
    // there must be an unassigned run.
    if (defaultScheduler.futuresOfAssignedRuns.size() < runCollection.getNumberOfUnfinishedRuns()) {
      return true;
    }

    // The number of assigned runs is greater than or equal to the number of unfinished runs.
    // Get all runs which have already been assigned and all unfinished runs.
    Set<Run> scheduledRuns = defaultScheduler.futuresOfAssignedRuns.keySet();
    Set<Run> runsWithoutResult = runCollection.getRunsWithoutResult();

    // Difference between the runs without result and the already scheduled runs.
    // This is the set of unassigned runs.
    Set<Run> runsNotScheduled = Sets.difference(runsWithoutResult, scheduledRuns);

    // Return true if there is at least one unassigned run.
    return !runsNotScheduled.isEmpty();
  }
}
