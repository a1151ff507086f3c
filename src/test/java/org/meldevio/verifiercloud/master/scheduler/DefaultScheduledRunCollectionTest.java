/*
 * Tests the collection object a scheduler returns for an added run collection. It covers delivery
 * of results through futures, refusal of results that don't fit, the summary's contents and
 * cancellation. Every collection comes from a fresh scheduler whose pool has no workers, so no run
 * is ever assigned and the test sets results directly. The futures from getResults follow the
 * order of the runs in the run collection, so future 0 belongs to run 0.
 */
package org.meldevio.verifiercloud.master.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.meldevio.verifiercloud.global.logging.MemoryLogger;
import org.meldevio.verifiercloud.global.statistics.EmptyStatisticsCollector;
import org.meldevio.verifiercloud.master.clientside.user.User;
import org.meldevio.verifiercloud.master.scheduler.exceptions.RunCanceledException;
import org.meldevio.verifiercloud.master.workerside.DummyWorkerPool;
import org.meldevio.verifiercloud.transportable.collections.DefaultRunCollection;
import org.meldevio.verifiercloud.transportable.collections.RunCollection;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.RunBuilder;
import org.meldevio.verifiercloud.transportable.run.RunResult;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.LimitationsBuilder;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public class DefaultScheduledRunCollectionTest extends ScheduledRunCollectionTestBase {

  @Override
  protected DefaultScheduledRunCollection getScheduledRunCollection(RunCollection rc, User user) {
    // A pool without workers: the collection is registered but none of its runs is assigned.
    DefaultScheduler scheduler = new DefaultScheduler(new DummyWorkerPool(),
        new EmptyStatisticsCollector(), (t, e) -> { }, new MemoryLogger());
    // The cast relies on addRunCollection returning a DefaultScheduledRunCollection; any other
    // type fails here with ClassCastException.
    return (DefaultScheduledRunCollection) scheduler.addRunCollection(rc, user, false);
  }

  @Test
  public void resultsReachTheFuturesWhetherSetBeforeOrAfter() throws Exception {
    DefaultScheduledRunCollection collection =
        getScheduledRunCollection(createRunCollectionWithNewRuns(2), getUser());
    Run first = collection.getRunCollection().getRuns().get(0);
    Run second = collection.getRunCollection().getRuns().get(1);
    RunResult firstResult = getRunResult(first);
    RunResult secondResult = getRunResult(second);

    // The result is set before any future exists, so the first future must already hold it when
    // the list is created.
    collection.setResult(firstResult);
    List<ListenableFuture<RunResult>> futures = collection.getResults();
    assertEquals(firstResult, futures.get(0).get());
    // A run without a result keeps its future pending and keeps the whole collection from counting
    // as completed.
    assertFalse(futures.get(1).isDone());
    assertFalse(collection.isCompleted());

    // Set after getResults, so the future handed out earlier must be the one that completes.
    collection.setResult(secondResult);
    assertEquals(secondResult, futures.get(1).get());
    assertTrue(collection.isCompleted());
    // With both results in, the summary counts 2 finished runs, and the consumed wall time with
    // these results is zero hours.
    assertEquals(2, collection.getSummary().getNumberOfFinishedRuns());
    assertEquals(TimeInterval.hours(0), collection.getSummary().getConsumedWallTime());
  }

  @Test
  public void resultsForForeignOrFinishedRunsAreRefused() {
    DefaultScheduledRunCollection collection =
        getScheduledRunCollection(createRunCollectionWithNewRuns(1), getUser());
    Run run = collection.getRunCollection().getRuns().get(0);
    Run foreign = createRunCollectionWithNewRuns(1).getRuns().get(0);
    collection.setResult(getRunResult(run));
    // The foreign run is refused because it is not in this collection, and the own run is refused
    // because it already has a result; both raise IllegalArgumentException.
    for (Run refused : new Run[] {foreign, run}) {
      try {
        collection.setResult(getRunResult(refused));
        fail();
      } catch (IllegalArgumentException expected) {
      }
    }
  }

  @Test
  public void summaryKeepsLimitationsThatDifferOnlyInCores() {
    // The two runs are identical except for the core limit, 1 here and 2 below.
    Run oneCore = RunBuilder.forCommand(ImmutableList.of("command")).setLimitations(
        LimitationsBuilder.from(TimeInterval.minutes(1)).setCoreLimit(1).build()).build();
    Run twoCores = RunBuilder.forCommand(ImmutableList.of("command")).setLimitations(
        LimitationsBuilder.from(TimeInterval.minutes(1)).setCoreLimit(2).build()).build();
    DefaultScheduledRunCollection collection = getScheduledRunCollection(
        DefaultRunCollection.forRuns(ImmutableList.of(oneCore, twoCores)).build(), getUser());
    // The summary must keep both limitations instead of merging them into one entry.
    assertEquals(2, collection.getSummary().getLimitations().size());
  }

  @Test
  public void cancelFailsPendingRunsAndLaterResultsAreDropped() throws Exception {
    DefaultScheduledRunCollection collection =
        getScheduledRunCollection(createRunCollectionWithNewRuns(2), getUser());
    Run first = collection.getRunCollection().getRuns().get(0);
    // The futures are taken before canceling, so both are still pending when cancel hits them.
    List<ListenableFuture<RunResult>> futures = collection.getResults();

    // Canceling fails every pending future; get wraps the RunCanceledException in an
    // ExecutionException.
    collection.cancelRunCollection();
    for (ListenableFuture<RunResult> future : futures) {
      try {
        future.get();
        fail();
      } catch (ExecutionException e) {
        assertTrue(e.getCause() instanceof RunCanceledException);
      }
    }
    assertTrue(collection.isCompleted());
    // A late result after cancel is accepted without an exception and changes nothing: the count
    // stays 2, with both canceled runs counted as finished and no third.
    collection.setResult(getRunResult(first));
    assertEquals(2, collection.getSummary().getNumberOfFinishedRuns());

    // A collection canceled before anyone asked hands out failed futures only.
    DefaultScheduledRunCollection early =
        getScheduledRunCollection(createRunCollectionWithNewRuns(1), getUser());
    early.cancelRunCollection();
    try {
      early.getResults().get(0).get();
      fail();
    } catch (ExecutionException e) {
      assertTrue(e.getCause() instanceof RunCanceledException);
    }
  }
}
