/*
 * Drives a DefaultScheduler against one real WorkerAbstraction connected over loopback, with two
 * cores and 8 GB. The anonymous pool offers that worker's unit only while it has free capacity.
 * After a result frees room, the test calls processingUnitStateChanged so the scheduler looks for
 * room again. Commands the master sends are read back in order with nextCommand, so each test must
 * consume them in the order they are expected. The tests check assignment up to the free cores,
 * delivery of results, aborting on cancel, and cancellation after repeated aborts.
 */
package org.meldevio.verifiercloud.master.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.meldevio.verifiercloud.global.logging.MemoryLogger;
import org.meldevio.verifiercloud.global.statistics.EmptyStatisticsCollector;
import org.meldevio.verifiercloud.master.clientside.user.DummyUser;
import org.meldevio.verifiercloud.master.scheduler.exceptions.RunCanceledException;
import org.meldevio.verifiercloud.master.workerside.DefaultProcessingUnitTest;
import org.meldevio.verifiercloud.master.workerside.DefaultProcessingUnitTest.ConnectedWorker;
import org.meldevio.verifiercloud.master.workerside.DummyWorkerPool;
import org.meldevio.verifiercloud.master.workerside.ProcessingUnit;
import org.meldevio.verifiercloud.master.workerside.RunExecutionAbortedException;
import org.meldevio.verifiercloud.transportable.collections.DefaultRunCollection;
import org.meldevio.verifiercloud.transportable.collections.RunCollection;
import org.meldevio.verifiercloud.transportable.info.processors.Processor;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.RunResult;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

public class DefaultSchedulerTest {

  /**
   * Rebuilt for each test in setUp and closed in tearDown, so the loopback sockets don't outlive a
   * test.
   */
  private ConnectedWorker connected;
  private ProcessingUnit unit;
  private DefaultScheduler scheduler;

  @Before
  public void setUp() throws Exception {
    // One worker with two cores; the pool offers its unit while it has room, as the real one does.
    connected = new ConnectedWorker(
        ImmutableSet.of(new Processor(0, 0, 0), new Processor(1, 1, 0)), MemoryUnit.gigabyte(8), true);
    unit = connected.worker.getProcessingUnit();
    scheduler = new DefaultScheduler(new DummyWorkerPool() {
      @Override
      public ImmutableList<ProcessingUnit> getProcessingUnitsWithFreeCapacity() {
        // The check runs on every call, so the answer follows the unit's current reservations.
        return unit.hasFreeCapacity() ? ImmutableList.of(unit) : ImmutableList.<ProcessingUnit>of();
      }
    }, new EmptyStatisticsCollector(), (t, e) -> { }, new MemoryLogger());
  }

  @After
  public void tearDown() throws Exception {
    connected.close();
  }

  /**
   * Each run asks for 1 GB and one core, so 3 runs need only 3 of the 8 GB and cores are the
   * limit.
   */
  private RunCollection runs(int count) {
    ImmutableList.Builder<Run> runs = ImmutableList.builder();
    for (int i = 0; i < count; i++) {
      runs.add(DefaultProcessingUnitTest.run(Optional.of(MemoryUnit.gigabyte(1))));
    }
    return DefaultRunCollection.forRuns(runs.build()).build();
  }

  /** The run of the next assignment the worker receives. */
  private Run nextAssignedRun() throws Exception {
    // Blocks until a command arrives, or until the 20-second socket timeout; call[1] holds the
    // assigned run.
    Object[] call = connected.nextCommand();
    assertEquals("assignRun", call[0]);
    return (Run) call[1];
  }

  @Test
  public void runsGoToFreeCoresAndResultsReachTheClient() throws Exception {
    // Three runs on two cores: two are assigned at once and one waits.
    RunCollection collection = runs(3);
    List<ListenableFuture<RunResult>> futures =
        scheduler.addRunCollection(collection, new DummyUser(), false).getResults();

    Run first = nextAssignedRun();
    Run second = nextAssignedRun();
    assertEquals(2, scheduler.getSchedulerSummary().getNumberOfAssignedRuns());
    assertEquals(1, scheduler.getSchedulerSummary().getNumberOfUnassignedRuns());

    RunResult result = DefaultProcessingUnitTest.result(first);
    // The result makes the master send finishRun, which must be read before the next assignment
    // can be read.
    unit.setRunResult(result);
    assertEquals("finishRun", connected.nextCommand()[0]);
    // Telling the scheduler that the unit changed is what gets the waiting third run assigned.
    scheduler.processingUnitStateChanged(unit, true);
    Run third = nextAssignedRun();

    // Three distinct runs show that no run was assigned twice.
    assertEquals(3, ImmutableSet.of(first, second, third).size());
    // The futures follow the collection's run order, not the assignment order, hence the lookup by
    // indexOf.
    assertEquals(result,
        futures.get(collection.getRuns().indexOf(first)).get(10, TimeUnit.SECONDS));
    assertEquals(1, scheduler.getSchedulerSummary().getNumberOfFinishedRuns());
  }

  @Test
  public void canceledCollectionAbortsItsRunsOnTheWorker() throws Exception {
    ScheduledRunCollection scheduled = scheduler.addRunCollection(runs(1), new DummyUser(), false);
    Run run = nextAssignedRun();

    // Canceling sends abortRun for the assigned run and removes the collection, so the scheduler
    // reports 0 collections.
    scheduled.cancelRunCollection();
    Object[] call = connected.nextCommand();
    assertEquals("abortRun", call[0]);
    assertEquals(run, call[1]);
    assertEquals(0, scheduler.getSchedulerSummary().getNumberOfRunCollections());
  }

  @Test
  public void runFailingOnWorkersIsRetriedTenTimesThenCanceled() throws Exception {
    List<ListenableFuture<RunResult>> futures =
        scheduler.addRunCollection(runs(1), new DummyUser(), false).getResults();

    // The loop runs 11 times, attempts 0 to 10: the first assignment and 10 retries each get an
    // abort, and each abort but the last is followed by a new assignRun for the run.
    for (int attempt = 0; attempt <= 10; attempt++) {
      unit.setRunAborted(nextAssignedRun(), new RunExecutionAbortedException("crashed", true));
    }
    try {
      // After the eleventh abort the run is not reassigned, and its future fails with
      // RunCanceledException.
      futures.get(0).get(10, TimeUnit.SECONDS);
      fail();
    } catch (ExecutionException e) {
      assertTrue(e.getCause() instanceof RunCanceledException);
    }
  }
}
