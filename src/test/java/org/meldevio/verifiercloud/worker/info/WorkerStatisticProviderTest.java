/*
 * Checks WorkerStatisticProvider. At each stateChanged() it records the worker and executor state
 * and weights them by the time until the next change. From this it gives idle and user-occupied
 * shares, an overall load, and 1-, 5- and 15-minute cloud loads. Every collaborator is a proxy
 * that reads the fields now, state and executorState when it is called. A test therefore sets
 * these fields, then calls stateChanged().
 */
package org.meldevio.verifiercloud.worker.info;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.meldevio.verifiercloud.global.logging.MemoryLogger;
import org.meldevio.verifiercloud.global.util.system.SystemInformationProvider;
import org.meldevio.verifiercloud.global.util.time.TimeProvider;
import org.meldevio.verifiercloud.transportable.info.processors.Processor;
import org.meldevio.verifiercloud.transportable.info.worker.ExecutorState;
import org.meldevio.verifiercloud.transportable.info.worker.LoadData;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerPartitionInformation;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerPartitionState;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerState;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerStatistic;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.worker.run.Executor;
import org.meldevio.verifiercloud.worker.run.WorkerModel;

public class WorkerStatisticProviderTest {

  /**
   * The tolerance for comparing the computed doubles.
   */
  private static final double DELTA = 1e-4;

  /**
   * The clock value returned by the TimeProvider proxy; the test steps it in milliseconds, with
   * 60,000 per minute.
   */
  private long now = 0;
  private WorkerState state = WorkerState.AVAILABLE;
  private ExecutorState executorState = ExecutorState.emptyExecutorState();

  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> type, InvocationHandler handler) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
  }

  private WorkerStatisticProvider provider() throws Exception {
    // A host with 4 processors and 8 GB usable memory, a clock set by the test.
    WorkerModel worker = proxy(WorkerModel.class,
        (p, m, a) -> m.getName().equals("getWorkerState") ? state : null);
    Executor executor = proxy(Executor.class,
        (p, m, a) -> m.getName().equals("getExecutorState") ? executorState : null);
    ImmutableSet<Processor> processors = ImmutableSet.of(new Processor(0, 0, 0),
        new Processor(1, 1, 0), new Processor(2, 2, 0), new Processor(3, 3, 0));
    SystemInformationProvider system = proxy(SystemInformationProvider.class, (p, m, a) -> {
      switch (m.getName()) {
        case "getProcessors": return processors;
        case "getUnusableProcessors": return ImmutableSet.of();
        case "getUsableMemory": return MemoryUnit.gigabyte(8);
        default: return null;
      }
    });
    // Every TimeProvider method returns the same field, whichever method is called.
    TimeProvider clock = proxy(TimeProvider.class, (p, m, a) -> now);
    WorkerStatisticProvider provider =
        new WorkerStatisticProvider(worker, executor, system, clock, new MemoryLogger());
    // initialize() runs before the provider is returned, at time 0, while the worker is AVAILABLE
    // with an empty executor.
    provider.initialize();
    return provider;
  }

  private static ExecutorState running(int processors, long gigabytes) {
    // A single partition that is processing a run, with the given processor count and memory in
    // gigabytes.
    return new ExecutorState(ImmutableList.of(new WorkerPartitionInformation(1,
        WorkerPartitionState.PROCESSING_RUN, ImmutableMap.of(0, MemoryUnit.gigabyte(gigabytes)),
        processors, "rc")));
  }

  @Test
  public void beforeTheFirstChangeTheCurrentStateCounts() throws Exception {
    WorkerStatistic statistic = provider().getWorkerStatistic();
    // No time has passed and nothing has changed, so the current AVAILABLE state counts as fully
    // idle. No load has been observed yet, so the cloud load equals invalidLoadData, compared
    // through toString.
    assertEquals(1.0, statistic.getRelativeIdleTime(), DELTA);
    assertEquals(0.0, statistic.getRelativeUserOccupiedTime(), DELTA);
    assertEquals(LoadData.invalidLoadData().toString(), statistic.getCloudLoadData().toString());
  }

  @Test
  public void loadsAndTimesAreWeightedByDuration() throws Exception {
    WorkerStatisticProvider provider = provider();

    // Idle for a minute, then a run with 2 of 4 cores and 2 of 8 GB: load 0.5, the larger share.
    now = 60_000;
    executorState = running(2, 2);
    // Marks the end of the idle minute from 0 to 60 s. The run now takes 2 of 4 processors (0.5)
    // and 2 of 8 GB (0.25).
    provider.stateChanged();
    // A minute later the user logs in and the run is gone.
    now = 120_000;
    state = WorkerState.USER_OCCUPIED;
    executorState = ExecutorState.emptyExecutorState();
    // The run's minute at load 0.5 ends here. That minute does not count as idle, because the
    // expected idle share covers only 0 to 60 s.
    provider.stateChanged();
    // And the user stays for two minutes.
    now = 240_000;
    provider.stateChanged();

    WorkerStatistic statistic = provider.getWorkerStatistic();
    // 0.5 × 60,000 ms = 30,000 load-ms over 240,000 ms gives 0.125. Idle is 60 of 240 s (0.25),
    // and the user was present for 120 of 240 s (0.5).
    assertEquals(30_000.0 / 240_000, statistic.getOverallLoad(), DELTA);
    assertEquals(0.25, statistic.getRelativeIdleTime(), DELTA);
    assertEquals(0.5, statistic.getRelativeUserOccupiedTime(), DELTA);
    LoadData load = statistic.getCloudLoadData();
    // The 1-minute window covers 180 to 240 s, when nothing ran. The 5- and 15-minute windows
    // divide by the 240 s observed so far rather than by their full length.
    assertEquals(0.0, load.getLoad1Minute(), DELTA);
    assertEquals(30_000.0 / 240_000, load.getLoad5Minutes(), DELTA);
    assertEquals(30_000.0 / 240_000, load.getLoad15Minutes(), DELTA);

    // After a quiet quarter hour, the run has left even the longest window.
    now = 240_000 + 15 * 60_000;
    assertEquals(0.0, provider.getWorkerStatistic().getCloudLoadData().getLoad15Minutes(), DELTA);
  }
}
