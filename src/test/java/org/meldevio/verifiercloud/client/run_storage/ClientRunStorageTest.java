/*
 * Checks that MemClientRunStorage gives one future per run of an added collection, in the
 * collection's order. addRunResult and markAsCanceled each complete exactly that run's future. A
 * run counts as pending from its addition until it is answered or canceled, and only pending runs
 * accept a result or cancellation. A run is refused while it is already pending.
 */
package org.meldevio.verifiercloud.client.run_storage;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.CheckedFuture;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.meldevio.verifiercloud.client.network.exceptions.RunCanceledException;
import org.meldevio.verifiercloud.transportable.collections.DefaultRunCollection;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;
import org.meldevio.verifiercloud.transportable.filecontent.EmptyFileContent;
import org.meldevio.verifiercloud.transportable.info.worker.constant.DummyHostInformation;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.RunBuilder;
import org.meldevio.verifiercloud.transportable.run.RunResult;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public class ClientRunStorageTest {

  /**
   * A fresh storage per test, since JUnit 4 creates a new instance for each test method.
   */
  private final ClientRunStorage storage = new MemClientRunStorage();
  /**
   * The two commands differ, so the two runs are distinct.
   */
  private final Run first = RunBuilder.forCommand(ImmutableList.of("true")).build();
  private final Run second = RunBuilder.forCommand(ImmutableList.of("false")).build();

  /**
   * Builds a result with exit code 0, 1-second times, empty output and no files, tied to the given
   * run.
   */
  private static RunResult result(Run run) {
    return new RunResult(run, 0, TimeInterval.seconds(1), TimeInterval.seconds(1),
        ImmutableMap.<String, String>of(), new EmptyFileContent(), ImmutableList.<FileAtRelativePath>of(),
        new DummyHostInformation());
  }

  /**
   * The returned futures are in the same order as the runs passed in.
   */
  private List<CheckedFuture<RunResult, RunCanceledException>> add(Run... runs) {
    return storage.addRunCollection(DefaultRunCollection.forRuns(ImmutableList.copyOf(runs)).build());
  }

  @Test
  public void resultsAndCancellationsCompleteTheirOwnRunsOnce() throws Exception {
    List<CheckedFuture<RunResult, RunCanceledException>> futures = add(first, second);
    RunResult firstResult = result(first);
    storage.addRunResult(first, firstResult);
    // The future returns the very result object that was added.
    Assert.assertSame(firstResult, futures.get(0).checkedGet());
    Assert.assertFalse(futures.get(1).isDone());

    IllegalStateException reason = new IllegalStateException("lost connection");
    // The cancellation reason comes out as the root cause of RunCanceledException.
    storage.markAsCanceled(second, reason);
    try {
      futures.get(1).checkedGet();
      Assert.fail();
    } catch (RunCanceledException e) {
      Assert.assertSame(reason, Throwables.getRootCause(e));
    }

    try {
      // The first run has already been answered, so a second result is refused.
      storage.addRunResult(first, result(first));
      Assert.fail("second result");
    } catch (IllegalArgumentException expected) {
    }
    // An answered run may be submitted again.
    Assert.assertEquals(1, add(first).size());
  }

  @Test
  public void cancelAllEndsEveryPendingRun() {
    List<CheckedFuture<RunResult, RunCanceledException>> futures = add(first, second);
    // Every pending future fails, and the runs stop being pending, so a later result is refused.
    storage.markAllAsCanceled(new Exception("shutdown"));
    for (CheckedFuture<RunResult, RunCanceledException> future : futures) {
      try {
        future.checkedGet();
        Assert.fail();
      } catch (RunCanceledException expected) {
      }
    }
    try {
      storage.addRunResult(first, result(first));
      Assert.fail("result after cancel");
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void wrongRunsAreRejected() {
    add(first);
    // Each call is refused with IllegalArgumentException: adding a run that is still pending,
    // canceling a run that was never added, and filing a result whose run differs from the run it
    // is filed under.
    for (Runnable misuse : ImmutableList.<Runnable>of(
        () -> add(first),
        () -> storage.markAsCanceled(second, new Exception()),
        () -> storage.addRunResult(first, result(second)))) {
      try {
        misuse.run();
        Assert.fail();
      } catch (IllegalArgumentException expected) {
      }
    }
  }
}
