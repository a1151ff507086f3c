package org.meldevio.verifiercloud.master.scheduler;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.master.clientside.user.User;
import org.meldevio.verifiercloud.master.scheduler.exceptions.IllegalSecondCallException;
import org.meldevio.verifiercloud.master.scheduler.exceptions.RunCanceledException;
import org.meldevio.verifiercloud.transportable.collections.RunCollection;
import org.meldevio.verifiercloud.transportable.collections.SchedulingPriority;
import org.meldevio.verifiercloud.transportable.info.master.RunCollectionSummary;
import org.meldevio.verifiercloud.transportable.info.master.WorkerSummary;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.RunResult;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.Limitations;
import org.meldevio.verifiercloud.transportable.run.constraints.requirements.ScheduledRequirements;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

/**
 * Default implementation for {@code ScheduledRunCollection}.
 */
final class DefaultScheduledRunCollection implements ScheduledRunCollection {

  // ========= fields in this class might be accessed from different threads and thus need synchronization ================
  private final DefaultScheduler defaultScheduler;
  /**
   * All locking in this class uses the defaultScheduler monitor, not this object, so collection
   * and scheduler state change under the same lock.
   */
  private final RunCollection runCollection;
  private final boolean detachable;
  private final User user;
  private final AtomicBoolean canceled = new AtomicBoolean(false);
  private volatile SchedulingPriority priority;
  private final long timeCreated;
  // ===================== end of synchronized fields =================================================================

  // =============== fields which are only used in this class ========================================================
  // storing the results which are set with setResult(...)
  private final Map<Run, RunResult> results = Maps.newHashMap();
  // the runs which are not yet done
  private final Set<Run> unfinishedRuns;
  // futures for the runs in this collection without a result
  private final Map<Run, SettableFuture<RunResult>> futures = Maps.newHashMap();
  // whether getResults() has already handed out futures for a collection that was not canceled
  private boolean resultsRequested = false;
  // ===================== end of fields which are only used in this class ===========================================

  // ================ constant fields ================================================================================
  // The set of all runs in this collection.
  private final ImmutableSet<Run> allRuns;
  // ================ end of constant fields =========================================================================

  // ================================================================================================================
  // fields which are set in the constructor and only used for return values of getters.
  // ================================================================================================================
  private final ScheduledRequirements requirements;
  private final ImmutableSet<Limitations> limitations;
  // ================================================================================================================
  // end of return value of getters fields
  // ================================================================================================================

  // wall time consumed by all finished runs
  private volatile TimeInterval consumedWallTime = TimeInterval.seconds(0);

  /**
   * Instantiates a default {@code ScheduledRunCollection}.
   *
   * @param defaultScheduler  the default scheduler
   * @param availableWorkers  the list of available workers
   * @param runCollection     the submitted run collection.
   * @param detachable        flag indicating whether or not the client can detach the run collection for later reattaching.
   * @param user              the user who submitted the run collection.
   * @param logger            the logger
   */
  DefaultScheduledRunCollection(DefaultScheduler defaultScheduler,
                                List<WorkerSummary> availableWorkers,
                                RunCollection runCollection,
                                boolean detachable,
                                User user,
                                Logger logger) {
    this.defaultScheduler = checkNotNull(defaultScheduler);
    this.runCollection = checkNotNull(runCollection);
    this.detachable = detachable;
    this.user = checkNotNull(user);

    // Keeps submission order. allRuns and this set both drop duplicate runs.
    this.unfinishedRuns = Sets.newLinkedHashSet(runCollection.getRuns());
    this.priority = checkNotNull(runCollection.getPriority());
    this.allRuns = ImmutableSet.copyOf(runCollection.getRuns());
    // Milliseconds since the epoch.
    this.timeCreated = System.currentTimeMillis();
    this.requirements = runCollection.getRequirements().toScheduledRequirements(availableWorkers, logger);
    // Runs with equal limitations contribute a single entry.
    this.limitations = FluentIterable.from(allRuns).transform(new ExtractLimitations()).toSet();
  }

  @Override
  public void setPriority(SchedulingPriority newPriority) {
    synchronized (defaultScheduler) {
      checkState(priority != null);
      priority = checkNotNull(newPriority);
    }
  }

  @Override
  public boolean isCompleted() {
    // Also true after cancellation, because cancelRunCollection() empties unfinishedRuns.
    synchronized (defaultScheduler) {
      return unfinishedRuns.isEmpty();
    }
  }

  @Override
  public boolean isCanceled() {
    synchronized (defaultScheduler) {
      return canceled.get();
    }
  }

  @Override
  public RunCollection getRunCollection() {
    return runCollection;
  }

  @Override
  public List<ListenableFuture<RunResult>> getResults() throws IllegalSecondCallException {
    // This method must be called just once, thus lock completely.
    synchronized (defaultScheduler) {
      if (!futures.isEmpty() || resultsRequested) {
        throw new IllegalSecondCallException("Call this method only once.");
      }

      Collection<Run> runs = runCollection.getRuns();

      // A canceled collection yields only failed futures.
      if (canceled.get()) {
        List<ListenableFuture<RunResult>> resultFutures = Lists.newArrayList();
        String message = runCollection + " with name \"" + runCollection.getName() + "\" was canceled.";
        for (Run run : runs) {
          RunCanceledException exception = new RunCanceledException(message, run);
          ListenableFuture<RunResult> immediateFailedFuture = Futures.immediateFailedFuture(exception);
          resultFutures.add(immediateFailedFuture);
        }
        return resultFutures;

      } else {
        // Initialize all futures based on the already set results.
        resultsRequested = true;
        List<ListenableFuture<RunResult>> resultFutures = Lists.newArrayList();
        for (Run run : runs) {
          ListenableFuture<RunResult> futureResult;
          // Runs already finished get an immediate future. The others get a SettableFuture that
          // setResult() completes later.
          if (results.containsKey(run)) {
            futureResult = Futures.immediateFuture(results.get(run));
          } else {
            SettableFuture<RunResult> settableFuture = SettableFuture.create();
            futures.put(run, settableFuture);
            futureResult = settableFuture;
          }
          resultFutures.add(futureResult);
        }

        // Clear the results already handed out as futures.
        results.clear();
        return resultFutures;
      }
    }
  }

  @Override
  public SchedulingPriority getPriority() {
    synchronized (defaultScheduler) {
      return priority;
    }
  }

  @Override
  public void cancelRunCollection() {
    synchronized (defaultScheduler) {
      // getAndSet makes cancellation happen once: only the first call aborts. A collection that is
      // already completed is just marked canceled and its futures are left alone. The scheduler
      // abort runs before the pending futures are failed.
      if (!canceled.getAndSet(true) && !isCompleted()) {
        // Cancel the futures.
        defaultScheduler.abortRunCollection(this);
        for (Map.Entry<Run, SettableFuture<RunResult>> entry : futures.entrySet()) {
          Run run = entry.getKey();
          Exception reason = new RunCanceledException("RunCollection canceled", run);
          SettableFuture<RunResult> runResult = entry.getValue();
          runResult.setException(reason);
        }
        // Afterwards isCompleted() is true and every run counts as finished.
        unfinishedRuns.clear();
      }
    }
  }

  void setResult(RunResult runResult) {
    synchronized (defaultScheduler) {
      // After cancellation, results are dropped without any argument checks.
      if (canceled.get()) {
        // object was canceled.
        return;
      }

      Run run = runResult.getRun();

      // A result for a foreign run, or a second result for the same run, throws
      // IllegalArgumentException.
      checkArgument(allRuns.contains(run), "%s does not contain %s", runCollection, run);
      checkArgument(unfinishedRuns.contains(run));
      checkArgument(!results.containsKey(run), "%s is already set for %s", runResult, runCollection);

      // Update the consumed resources.
      consumedWallTime = TimeInterval.sum(consumedWallTime, runResult.getWallTime());

      unfinishedRuns.remove(run);

      // If we got a future for this run, fill it with the result.
      if (futures.containsKey(run)) {
        futures.get(run).set(runResult);
        // Removing the completed future keeps only pending runs in the map, so cancellation fails
        // only those.
        futures.remove(run);

      } else {
        // No future for this run yet, store the result.
        results.put(run, runResult);
      }
    }
  }

  boolean isRunCompleted(Run run) {
    synchronized (defaultScheduler) {
      checkNotNull(run);
      checkArgument(allRuns.contains(run));

      return !unfinishedRuns.contains(run);
    }
  }

  Set<Run> getRunsWithoutResult() {
    // Unmodifiable view of the unfinished runs.
    synchronized (defaultScheduler) {
      // The view is live, not a copy. Later setResult() or cancel calls change what it shows, and
      // callers read it after the lock is released.
      return Collections.unmodifiableSet(unfinishedRuns);
    }
  }

  int getNumberOfUnfinishedRuns() {
    synchronized (defaultScheduler) {
      return unfinishedRuns.size();
    }
  }

  int getNumberOfFinishedRuns() {
    synchronized (defaultScheduler) {
      // For example, 10 runs with 3 unfinished gives 7. After cancellation this equals
      // allRuns.size().
      return allRuns.size() - unfinishedRuns.size();
    }
  }

  @Override
  public User getOwner() {
    return user;
  }

  @Override
  public boolean isDetachable() {
    return detachable;
  }

  public long getTimeCreated() {
    return timeCreated;
  }

  @Override
  public ScheduledRequirements getRequirements() {
    return requirements;
  }

  @Override
  public RunCollectionSummary getSummary() {
    return new RunCollectionSummary(
      runCollection.getId(),
      runCollection.getName(),
      runCollection.getRuns().size(),
      getNumberOfFinishedRuns(), // Will be synchronized to the 'defaultScheduler'.
      getOwner().toString(),
      getTimeCreated(),
      consumedWallTime,
      requirements,
      limitations,
      getPriority(), // Will be synchronized to the 'defaultScheduler'.
      detachable);
  }

  @Override
  public boolean equals(Object other) {
    // Identity equality. Two wrappers of the same RunCollection are unequal but share a hash code,
    // which the equals/hashCode contract permits.
    return other == this;
  }

  @Override
  public int hashCode() {
    return runCollection.hashCode();
  }

  @Override
  public String toString() {
    return runCollection.toString();
  }

  private static final class ExtractLimitations implements Function<Run, Limitations> {

    @Override
    public Limitations apply(@Nonnull Run input) {
      checkNotNull(input);
      return input.getLimitations();
    }
  }


}
