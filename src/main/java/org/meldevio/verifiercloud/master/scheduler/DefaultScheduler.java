package org.meldevio.verifiercloud.master.scheduler;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.CheckedFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.meldevio.common.MoreStrings;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.statistics.StatisticsCollector;
import org.meldevio.verifiercloud.master.clientside.user.User;
import org.meldevio.verifiercloud.master.workerside.ProcessingUnit;
import org.meldevio.verifiercloud.master.workerside.RunExecutionAbortedException;
import org.meldevio.verifiercloud.master.workerside.WorkerPool;
import org.meldevio.verifiercloud.master.workerside.WorkerPoolListener;
import org.meldevio.verifiercloud.transportable.collections.RunCollection;
import org.meldevio.verifiercloud.transportable.info.master.RunCollectionSummary;
import org.meldevio.verifiercloud.transportable.info.master.SchedulerSummary;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.RunResult;
import org.meldevio.verifiercloud.transportable.run.constraints.requirements.ScheduledRequirements;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

/**
 * This class is called from many threads (by users creating run collections,
 * by run executors returning results and so on), so all access to its internal
 * state is synchronized on the lock {@link #schedulingSynchronization}.
 * The actual scheduling is done by a single background thread.
 */
public class DefaultScheduler implements Scheduler, WorkerPoolListener {

  static final int HIGH = 2;
  static final int LOW = 1;

  /**
   * An error-caused abort sets the run's counter to 1, and later ones raise it up to this limit.
   * The abort that finds the counter already at 10 cancels the whole run collection, so the 11th
   * such abort of one run ends it.
   */
  private static final int MAX_ERROR_CAUSED_RESCHEDULING = 10;

  private final Logger logger;
  private final WorkerPool workerPool;

  private final ListeningExecutorService schedulerExecutor;
  /**
   * True while a scheduling round is queued but has not yet started. The round resets it first
   * thing, so a trigger that arrives during a round queues exactly one more.
   */
  private final AtomicBoolean unfinishedScheduling = new AtomicBoolean(false);

  // Level of logging output when timing measurements are written
  private static final Level LOG_LEVEL_TIMING = Level.FINEST;

  /**
   * The runs of all scheduled run collection are in this map. The
   * {@link ProcessingUnit}s return the results per run.
   */
  private final Map<Run, DefaultScheduledRunCollection> runToScheduledRunCollectionMap = Maps
      .newHashMap();

  private final Multimap<User, DefaultScheduledRunCollection> userToScheduledRunCollectionsMap =
      HashMultimap.create();

  /**
   * This variable contains all assigned runs together with the corresponding futures.
   * Contains also runs from {@link ScheduledRunCollection}s that are already canceled,
   * but a response from the processing unit in charge for the run has not yet
   * been received. Non-scheduler entities may only access this field within a synchronized block.
   */
  final Map<Run, CheckedFuture<RunResult, RunExecutionAbortedException>> futuresOfAssignedRuns =
      Maps.newHashMap();

  private final Map<Run, Integer> errorCausedRunExecutionAbortCounter = Maps.newHashMap();

  /**
   * A history of which run collection recently got a run. The head of the list is the oldest
   * entry, the end of the list is the most recent one.
   */
  private final List<DefaultScheduledRunCollection> history = Lists.newLinkedList();

  /**
   * These are written under the lock but read outside it when updating statistics, hence volatile.
   */
  private volatile int numberOfFinishedRuns = 0;
  private volatile TimeInterval timeConsumedByFinishedRuns = TimeInterval.zero();
  private volatile TimeInterval accumulatedRunWaitingTime = TimeInterval.zero();

  private static final String NUMBER_OF_FINSHED_RUNS = "Number of finished runs";
  private static final String TIME_CONSUMED_BY_FINISHED_RUNS = "Time consumed by finished runs";
  private static final String NUMBER_OF_FINISHED_RUNCOLLECTIONS = "Number of finshed run collections";

  private final StatisticsCollector statisticsCollector;

  private final Object schedulingSynchronization;

  @Inject
  public DefaultScheduler(final WorkerPool workerPool,
      final StatisticsCollector statisticsCollector,
      final @Named("error-trigger") Thread.UncaughtExceptionHandler exceptionHandler,
      final Logger logger) {

    this.logger = checkNotNull(logger);
    this.workerPool = checkNotNull(workerPool);
    this.statisticsCollector = checkNotNull(statisticsCollector);

    // A daemon thread does not keep the JVM alive. Failures that escape a task go to the injected
    // handler.
    final ThreadFactory schedulerThreadFactory =
        new ThreadFactoryBuilder().setDaemon(true)
            .setNameFormat(this.getClass().getSimpleName() + "-%d")
            .setUncaughtExceptionHandler(exceptionHandler).build();

    // The scheduling is done sequentially by one background thread.
    this.schedulerExecutor =
        MoreExecutors.listeningDecorator(Executors
            .newSingleThreadExecutor(schedulerThreadFactory));
    // The lock is the scheduler object itself, so code synchronizing on this scheduler shares it.
    this.schedulingSynchronization = this;
  }

  private void initiateScheduling() {

    /*
     * Only submit a new scheduling round if none is pending yet;
     * the pending round will pick up all changes made until it starts.
     */
    if (!this.unfinishedScheduling.getAndSet(true)) {
      this.schedulerExecutor.submit(new SchedulingRunnable());
    }
  }

  /**
   * Futures of runs from aborted collections are cancelled but stay in the map until their
   * callback removes them; they are not counted here.
   */
  int getNumberOfAssignedRuns() {
    synchronized (this.schedulingSynchronization) {
      return FluentIterable.from(this.futuresOfAssignedRuns.values())
          .filter(new FutureIsNotCancelledPredicate()).size();
    }
  }

  /**
   * Computes the number of unassigned runs, i.e., the number of unfinished runs
   * of all scheduled run collections minus the number of assigned runs.
   */
  private int getNumberOfUnassignedRuns() {
    synchronized (this.schedulingSynchronization) {

      int unfinishedRuns = 0;
      for (final DefaultScheduledRunCollection runCollection : this.getScheduledRunCollections()) {
        final int unfinishedRunsInCollection = runCollection.getNumberOfUnfinishedRuns();
        checkState(unfinishedRunsInCollection >= 0, "Unfinished runs in %s is %s",
            runCollection, unfinishedRunsInCollection);
        unfinishedRuns += unfinishedRunsInCollection;
      }

      checkState(unfinishedRuns >= 0, "%s unfinished runs", unfinishedRuns);

      final int assignedRuns = this.getNumberOfAssignedRuns();
      // For example, 5 unfinished runs with 3 live futures give 2 unassigned runs.
      final int unassignedRuns = unfinishedRuns - assignedRuns;

      checkState(unassignedRuns >= 0,
          "%s unassigned runs with %s unfinished runs and %s assigned runs.", unassignedRuns,
          unfinishedRuns, assignedRuns);

      return unassignedRuns;
    }
  }

  private Collection<DefaultScheduledRunCollection> getScheduledRunCollections() {
    // the returned collection is unmodifiable, but only a view
    // on the currently existing values of the map
    return Collections.unmodifiableCollection(this.userToScheduledRunCollectionsMap.values());
  }

  /**
   * Assigns a run to a processing unit and sends it. The preconditions of this method are:
   * - The passed run is in an scheduled run collection.
   * - the processing unit can handle the requirements of the run.collection
   * <p>
   * The behavior when this method is called with runs from canceled runCollections
   * is not specified.
   */
  private void assignAndSendRun(final ProcessingUnit processingUnit, final Run run) {

    final DefaultScheduledRunCollection scheduledRunCollection =
        this.runToScheduledRunCollectionMap.get(run);

    final ScheduledRequirements requirements = scheduledRunCollection.getRequirements();
    checkArgument(processingUnit.currentlySatisfiesRequirements(requirements),
        "Sending run %s of run collection %s to %s, but requirements %s are not satisfied.", run,
        scheduledRunCollection, MoreStrings.longStringOf(processingUnit), requirements);

    // The history holds at most 4 entries per user with a run collection; with 3 users the oldest
    // entry is dropped beyond 12.
    this.history.add(scheduledRunCollection);
    final int numberOfUsers = this.userToScheduledRunCollectionsMap.keySet().size();
    final int maxHistorySize = 4 * numberOfUsers;
    if (this.history.size() > maxHistorySize) {
      this.history.remove(0);
    }

    final CheckedFuture<RunResult, RunExecutionAbortedException> futureResult =
        processingUnit.execute(run, scheduledRunCollection);

    // contract: only present if the run is assigned
    final CheckedFuture<?, ?> previous = this.futuresOfAssignedRuns.put(run, futureResult);
    // A run may be assigned to at most one processing unit at a time.
    checkState(previous == null); // must not contain a previous value

    // The callback runs on the single scheduler thread, so it cannot start before the current
    // round ends. By then the future is in the map, even if it was already done.
    Futures.addCallback(futureResult, new FutureCallback<RunResult>() {

      @Override
      public void onSuccess(final RunResult result) {

        synchronized (DefaultScheduler.this.schedulingSynchronization) {
          checkArgument(result.getRun().equals(run));

          // The result is stored before the future is removed. If the run's collection was aborted
          // meanwhile, setRunResult ignores the result.
          setRunResult(run, result);

          final CheckedFuture<RunResult, RunExecutionAbortedException> remove =
              futuresOfAssignedRuns.remove(run);
          checkState(remove != null);
          // Both maps lost this run together, so the unfinished and assigned counts drop by one
          // each.
          checkState(getNumberOfUnassignedRuns() >= 0);

          ++numberOfFinishedRuns;

          timeConsumedByFinishedRuns = TimeInterval.sum(timeConsumedByFinishedRuns,
              result.getWallTime());

          // Waiting time is counted from collection creation to this result, so it includes
          // execution. A collection created 5000 ms ago adds 5 s here.
          TimeInterval timeSinceCreattion = TimeInterval.milliseconds(System.currentTimeMillis()
              - scheduledRunCollection.getTimeCreated());
          accumulatedRunWaitingTime = TimeInterval.sum(accumulatedRunWaitingTime,
              timeSinceCreattion);
        }

        // This runs outside the lock, so the statistics may lag behind concurrent updates.
        statisticsCollector.set(TIME_CONSUMED_BY_FINISHED_RUNS, timeConsumedByFinishedRuns);
        statisticsCollector.increment(NUMBER_OF_FINSHED_RUNS);
      }

      @Override
      public void onFailure(final Throwable t) {

        synchronized (DefaultScheduler.this.schedulingSynchronization) {
          final CheckedFuture<RunResult, RunExecutionAbortedException> remove =
              futuresOfAssignedRuns.remove(run);
          checkState(remove != null);

          // Only error-caused aborts of runs whose collection is still active are counted. Results
          // of runs from aborted collections are no longer mapped and are skipped.
          if (t instanceof RunExecutionAbortedException
              && ((RunExecutionAbortedException) t).isErrorCaused()
              && runToScheduledRunCollectionMap.containsKey(run)) {
            handleErrorCausedRunExecutionAbort(run);
          }

          // With its future removed, the run counts as unassigned again and the next round can
          // pick it up.
          logger.logf(Level.INFO, "Rescheduling of %s, caused by: %s", run, t.getMessage());

          checkState(!futuresOfAssignedRuns.containsKey(run));

          initiateScheduling();
        }
      }

      private void handleErrorCausedRunExecutionAbort(final Run run) {
        if (errorCausedRunExecutionAbortCounter.containsKey(run)) {
          final int current = errorCausedRunExecutionAbortCounter.get(run);
          if (current < MAX_ERROR_CAUSED_RESCHEDULING) {
            final int newCount = current + 1;
            errorCausedRunExecutionAbortCounter.put(run, newCount);
          } else {
            logger.logf(Level.SEVERE, "Execution of %s failed %s times.", run,
                MAX_ERROR_CAUSED_RESCHEDULING);
            // This reaches abortRunCollection while the lock is already held; Java monitors are
            // reentrant.
            runToScheduledRunCollectionMap.get(run).cancelRunCollection();
          }
        } else {
          errorCausedRunExecutionAbortCounter.put(run, 1);
        }
      }
    }, this.schedulerExecutor);

    this.logger.logf(Level.INFO, "Assigned %s (belonging to %s from %s) to %s.", run,
        scheduledRunCollection.getOwner(), scheduledRunCollection, processingUnit);
  }

  /**
   * Triggers a new scheduling round.
   * It is not specified, if this method returns before or
   * after the scheduling of waiting run collections took place.
   */
  @Override
  public void processingUnitAvailable() {
    this.initiateScheduling();
  }

  @Override
  public void processingUnitUnavailable(final ProcessingUnit processingUnit) {}

  @Override
  public void processingUnitStateChanged(final ProcessingUnit processingUnit,
  	final boolean changeFreedCapacity) {

    // A new round only helps if the unit is usable and actually gained free capacity.
    if (processingUnit.isUsable() && changeFreedCapacity && processingUnit.hasFreeCapacity()) {
      this.initiateScheduling();
    }
  }

  /**
   * Sets the result of a scheduledRunCollection to this run
   * and removes this run from the runs to be done.
   */
  private void setRunResult(final Run run, final RunResult runResult ) {
    checkNotNull(run);
    checkNotNull(runResult);
    checkArgument(runResult.getRun().equals(run));

    synchronized (this.schedulingSynchronization) {
      // Results for runs of aborted collections, or runs already removed, are dropped here.
      if (runToScheduledRunCollectionMap.containsKey(run)) {
      	
        final DefaultScheduledRunCollection scheduledRunCollection =
        	runToScheduledRunCollectionMap.get(run);
        scheduledRunCollection.setResult(runResult);

        runToScheduledRunCollectionMap.remove(run);

        // A completed collection also leaves the history, so prioritizing no longer considers it.
        if (scheduledRunCollection.isCompleted()) {
          userToScheduledRunCollectionsMap.remove(scheduledRunCollection.getOwner(),
          	scheduledRunCollection);

          this.history.removeAll(Collections.singleton(scheduledRunCollection));

          this.statisticsCollector.increment(NUMBER_OF_FINISHED_RUNCOLLECTIONS);
        }
      }
    }
  }

  @Override
  public ScheduledRunCollection addRunCollection(final RunCollection runCollection,
      final User user, final boolean detachable) {
    checkNotNull(runCollection);
    checkNotNull(user);

    final DefaultScheduledRunCollection scheduledRunCollection;

    synchronized (this.schedulingSynchronization) {
      // The collection gets the worker summaries as they are at creation time.
      scheduledRunCollection =
          new DefaultScheduledRunCollection(this, this.workerPool.getWorkerSummaries(),
              runCollection, detachable, user, logger);

      // If a run is already mapped, its entry now points to this collection.
      for (final Run run : runCollection.getRuns()) {
        this.runToScheduledRunCollectionMap.put(run, scheduledRunCollection);
      }

      userToScheduledRunCollectionsMap.put(user, scheduledRunCollection);

      checkState(this.getNumberOfUnassignedRuns() >= 0);

      // This only queues a round, so calling it while holding the lock does not block.
      this.initiateScheduling();
    }

    return scheduledRunCollection;
  }

  /**
   * Removes a canceled run collection and cancels its assigned runs.
   * Should only be called by {@link DefaultScheduledRunCollection#cancelRunCollection()}.
   */
  void abortRunCollection(final DefaultScheduledRunCollection runCollection) {
    synchronized (this.schedulingSynchronization) {
      checkArgument(runCollection.isCanceled());
      checkArgument(this.runToScheduledRunCollectionMap.containsValue(runCollection),
          "%s is not known.", runCollection);
      if (runCollection.isCompleted()) {
        return;
      }

      final List<Run> runs = runCollection.getRunCollection().getRuns();
      for (final Run run : runs) {
        runToScheduledRunCollectionMap.remove(run);
        if (futuresOfAssignedRuns.containsKey(run)) {
          // The cancelled future stays in the map until its callback removes it, so the run is not
          // handed out again before then.
          futuresOfAssignedRuns.get(run).cancel(true);
        }
      }

      this.userToScheduledRunCollectionsMap.remove(runCollection.getOwner(), runCollection);

      checkState(this.getNumberOfUnassignedRuns() >= 0);
    }
    // Logging happens after the lock is released.
    this.logger.logf(Level.INFO, "%s was aborted.", runCollection.getRunCollection());
  }

  @Override
  public SchedulerSummary getSchedulerSummary() {
    synchronized (this.schedulingSynchronization) {
    
      final ImmutableList<RunCollectionSummary> summaries =
          FluentIterable.from(this.getScheduledRunCollections())
              .transform(RunCollectionSummaryFunction.INSTANCE).toList();

      return new SchedulerSummary(summaries, this.getNumberOfAssignedRuns(),
          this.getNumberOfUnassignedRuns(), this.numberOfFinishedRuns,
          this.timeConsumedByFinishedRuns, this.accumulatedRunWaitingTime);
    }
  }

  private class SchedulingRunnable implements Runnable {

    @Override
    public void run() {
      // The future returned by submit is discarded, so an exception not logged here would go
      // unseen.
      try {
        // any throwable is logged instead of being propagated
        executeScheduling();
      } catch (final Throwable t) {
        logger.logf(Level.SEVERE, t, "Exception during scheduling");
      }
    }

    /**
     * Each round uses a new SchedulingRunnable, so this sum starts at zero per round.
     */
    private long timeForOrderingNanos = 0;

    private void executeScheduling() {
      synchronized (schedulingSynchronization) {

        long schedulinStartTimeNanos = 0;

        // Only measure execution time if it is logged. If we did it unconditionally,
        // that would imply calling an expensive measurement method just to discard the
        // calculated value
        long overallAssignmentTimeNanos = 0;

        // Counter of assigned runs
        int assignedRuns = 0;

        if (logger.wouldLog(LOG_LEVEL_TIMING)) {
          schedulinStartTimeNanos = System.nanoTime();
          logger.logf(LOG_LEVEL_TIMING, "Starting scheduling.");
        }

        // This is reset inside the lock before reading any state, so a change made after this
        // point queues its own round.
        unfinishedScheduling.set(false);

        if (!userToScheduledRunCollectionsMap.isEmpty()) {
          final List<ProcessingUnit> processingUnits =
            workerPool.getProcessingUnitsWithFreeCapacity();

          for (final ProcessingUnit procUnit : processingUnits) {

            Optional<Run> run = selectRunForProcessingUnit(procUnit);
            // One unit keeps receiving runs until no collection suits it or none has an assignable
            // run.
            while (run.isPresent()) {
              long runAssignmentTime = 0;

              if (logger.wouldLog(LOG_LEVEL_TIMING)) {
                runAssignmentTime = System.nanoTime();
              }

              assignAndSendRun(procUnit, run.get());
              assignedRuns++;

              if (logger.wouldLog(LOG_LEVEL_TIMING)) {
                overallAssignmentTimeNanos += System.nanoTime() - runAssignmentTime;
              }

              run = selectRunForProcessingUnit(procUnit);
            }
          }
        }

        if (logger.wouldLog(LOG_LEVEL_TIMING)) {
          final long endTimeNanos = System.nanoTime();
          long overallTimeNanos = endTimeNanos - schedulinStartTimeNanos;
          logger.logf(LOG_LEVEL_TIMING,
            "Finished scheduling after %s ns, assigned %s runs (%s%% for assignments, %s%% for ordering).",
            overallTimeNanos, assignedRuns,
            100 * overallAssignmentTimeNanos / overallTimeNanos, // percentage for assignments
            100 * timeForOrderingNanos / overallTimeNanos        // percentage for ordering
          );
        }
      }
    }

    /**
     * This caches the prioritized order between selections and is cleared after each assignment,
     * so the updated history affects the next choice.
     */
    private Optional<List<DefaultScheduledRunCollection>> validCollectionOrder = Optional.absent();

    /**
     * Gets the next run to assign for the {@link ProcessingUnit pu} according to priorities.
     * 
     * @param pu the new free processing unit
     * @return next run for the {@link ProcessingUnit pu}, see {@link Optional}
     */
    private Optional<Run> selectRunForProcessingUnit(final ProcessingUnit pu) {

      if (! validCollectionOrder.isPresent()) {
        final Iterable<DefaultScheduledRunCollection> assignableRunCollections =
            FluentIterable.from(getScheduledRunCollections()).filter(
              new ContainsAssignableRunPredicate(DefaultScheduler.this));

        long timeBeforeNanos = 0;

        if (logger.wouldLog(LOG_LEVEL_TIMING)) {
          timeBeforeNanos = System.nanoTime();
        }

        final List<DefaultScheduledRunCollection> prioritizedRunCollections =
          SchedulingPrioritizing.prioritizeRunCollections(history,
                  userToScheduledRunCollectionsMap.keySet(), assignableRunCollections);

        if (logger.wouldLog(LOG_LEVEL_TIMING)) {
          long timeAfterNanos = System.nanoTime();
          long timeDifference = timeAfterNanos - timeBeforeNanos;
          timeForOrderingNanos += timeDifference;
        }

        validCollectionOrder = Optional.of(prioritizedRunCollections);
      }

      // The first collection in priority order whose requirements the unit meets decides the
      // answer. If it has no assignable run, none is returned, even when later collections have
      // some.
      for (final DefaultScheduledRunCollection runCollection : validCollectionOrder.get()) {
        final ScheduledRequirements runCollectionRequirements =
          runCollection.getRequirements();

        if (pu.currentlySatisfiesRequirements(runCollectionRequirements)) {
          final Set<Run> runsWithoutResult = runCollection.getRunsWithoutResult();
          final Set<Run> assignedRuns = futuresOfAssignedRuns.keySet();

          // These are live views; the run picked depends on the iteration order of the
          // collection's set.
          final Set<Run> assignableRuns = Sets.difference(runsWithoutResult, assignedRuns);

          final Optional<Run> nextRun;
          nextRun = FluentIterable.from(assignableRuns).first();

          // only invalidate the order if a run is actually assigned to the pu
          if (nextRun.isPresent()) {
            // If nothing was assigned, the order is kept, so the next unit reuses it without
            // prioritizing again.
            validCollectionOrder = Optional.absent();
          }

          return nextRun;
        }
      }

      return Optional.absent();
    }
  }
}
