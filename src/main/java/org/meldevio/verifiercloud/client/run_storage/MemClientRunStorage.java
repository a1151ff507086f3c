/*
 * Keeps one settable future per run in a map and hands the client a checked view of each future
 * when a run collection is added. Each future is later completed exactly once, either by
 * addRunResult with the run's result or by markAsCanceled or markAllAsCanceled with an exception.
 * The entry is removed at that moment. All public methods are synchronized on the instance, so
 * every check-then-update on the map happens atomically. A run must be added before its result or
 * cancellation can be recorded.
 */
package org.meldevio.verifiercloud.client.run_storage;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.CheckedFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.SettableFuture;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.meldevio.verifiercloud.client.network.exceptions.RunCanceledException;
import org.meldevio.verifiercloud.transportable.collections.RunCollection;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.RunResult;

@Singleton
public class MemClientRunStorage implements ClientRunStorage {

  /**
   * A run is a key here only while its future is still pending; completed or cancelled runs are
   * removed.
   */
  private final Map<Run, SettableFuture<RunResult>> futureResults;

  @Inject
  public MemClientRunStorage() {
    final Map<Run, SettableFuture<RunResult>> unsyncMap = Maps.newHashMap();
    this.futureResults = Collections.synchronizedMap(unsyncMap);
  }


  @Override
  public synchronized List<CheckedFuture<RunResult, RunCanceledException>> addRunCollection(RunCollection runCollection)  {
    checkNotNull(runCollection);


    //Create futures for the runs
    final List<CheckedFuture<RunResult, RunCanceledException>> resultFutures = Lists.newArrayList();

    // A run that appears twice, or is already pending, fails the check in
    // getAndCreateFutureRunResult with IllegalArgumentException, and the futures created for
    // earlier runs of the collection stay registered.
    for (Run run: runCollection.getRuns()) {
      resultFutures.add(getAndCreateFutureRunResult(run));
    }

    return resultFutures;
  }

  @Override
  public synchronized void addRunResult(Run run, RunResult runResult) {
    checkNotNull(run);
    checkNotNull(runResult);
    checkArgument(futureResults.containsKey(run));
    checkArgument(!futureResults.get(run).isDone());
    checkArgument(runResult.getRun().equals(run));

    // The future is set before the entry is removed, so a second result for the same run then
    // fails the containsKey check.
    futureResults.get(run).set(runResult);
    futureResults.remove(run);
  }

  private synchronized CheckedFuture<RunResult, RunCanceledException> getAndCreateFutureRunResult(Run run) {
    checkNotNull(run);
    checkArgument(!futureResults.containsKey(run));

    SettableFuture<RunResult> futureRunResult = SettableFuture.create();
    // checkedGet on the returned future maps any failure of get to RunCanceledException; for a
    // future completed by setException, the mapped exception is the ExecutionException carrying
    // the cancel reason as its cause.
    CheckedFuture<RunResult, RunCanceledException> returnFuture
      = Futures.makeChecked(futureRunResult, new Function<Exception, RunCanceledException>() {
        @Override
        public RunCanceledException apply(Exception input) {
          return new RunCanceledException(input);
        }
      });

    futureResults.put(run, futureRunResult);

    return returnFuture;
  }

  @Override
  public synchronized void markAsCanceled(Run run, Exception reason) {
    checkNotNull(reason);
    checkNotNull(run);

    // remove returns null for a run that was never added or is already completed, so cancelling
    // the same run twice fails the check below.
    SettableFuture<RunResult> future = futureResults.remove(run);
    checkArgument(future != null, "Cannot cancel unkown run: %s", run);

    future.setException(reason);

  }

  @Override
  public synchronized void markAllAsCanceled(Exception reason) {
    checkNotNull(reason);

    // After clear, any later addRunResult or markAsCanceled for these runs fails as an unknown
    // run.
    for (SettableFuture<RunResult> futureResult: futureResults.values()) {
      futureResult.setException(reason);
    }

    futureResults.clear();
  }
}
