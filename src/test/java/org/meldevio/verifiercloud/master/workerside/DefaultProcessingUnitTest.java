/*
 * Tests the master's per-worker processing unit, which reserves processors and memory and hands
 * runs to a worker. ConnectedWorker builds a real WorkerAbstraction over loopback and reports it
 * started with chosen processors, memory and cgroups flag. It then decodes each command reaching
 * the worker's end into a method name and first argument through a dynamic proxy.
 * DefaultSchedulerTest reuses ConnectedWorker and the run and result helpers. The tests cover
 * sibling-thread reservation, memory bookkeeping, abort handling and refusal of workers without
 * cgroups.
 */
package org.meldevio.verifiercloud.master.workerside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.CheckedFuture;

import java.io.Closeable;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.meldevio.verifiercloud.global.logging.MemoryLogger;
import org.meldevio.verifiercloud.global.networking.interaction.IncomingCommandHandler;
import org.meldevio.verifiercloud.master.clientside.user.DummyUser;
import org.meldevio.verifiercloud.master.scheduler.DefaultScheduler;
import org.meldevio.verifiercloud.master.scheduler.ScheduledRunCollection;
import org.meldevio.verifiercloud.global.statistics.EmptyStatisticsCollector;
import org.meldevio.verifiercloud.transportable.collections.DefaultRunCollection;
import org.meldevio.verifiercloud.transportable.commands.master_to_worker.MasterToWorkerCommand;
import org.meldevio.verifiercloud.transportable.filecontent.DefaultFileContent;
import org.meldevio.verifiercloud.transportable.info.FileStorageInformation;
import org.meldevio.verifiercloud.transportable.info.processors.Processor;
import org.meldevio.verifiercloud.transportable.info.worker.ExecutorState;
import org.meldevio.verifiercloud.transportable.info.worker.LoadData;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerRuntimeInformation;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerState;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerStatistic;
import org.meldevio.verifiercloud.transportable.info.worker.constant.DefaultHostInformation;
import org.meldevio.verifiercloud.transportable.info.worker.constant.DummyHostInformation;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.RunBuilder;
import org.meldevio.verifiercloud.transportable.run.RunResult;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.LimitationsBuilder;
import org.meldevio.verifiercloud.transportable.units.frequency.Frequency;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;
import org.meldevio.verifiercloud.worker.network.WorkerAPI;

public class DefaultProcessingUnitTest {

  /**
   * A worker connected to the master over loopback and reported started: the master's
   * WorkerAbstraction, and the commands that reach the worker's end.
   */
  public static final class ConnectedWorker implements Closeable {
    public final WorkerAbstraction worker;
    /**
     * Port 0 lets the system pick a free port; the socket binds to loopback only, with a backlog
     * of 1.
     */
    private final ServerSocket server;
    private final Socket workerEnd;
    /**
     * Created lazily in nextCommand, not in the constructor.
     */
    private ObjectInputStream commands;

    @SuppressWarnings("unchecked")
    public ConnectedWorker(ImmutableSet<Processor> processors, MemoryUnit memory, boolean cgroups)
        throws Exception {
      server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
      // Connecting before accept is allowed: the connection waits in the backlog, so accept below
      // returns at once on the same thread.
      workerEnd = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
      // A read in nextCommand fails with SocketTimeoutException after 20 s instead of hanging when
      // no command comes.
      workerEnd.setSoTimeout(20000);
      // A worker opens its stream first; the master's reader waits for that header.
      new ObjectOutputStream(workerEnd.getOutputStream()).flush();
      // Commands the master receives on this socket go to a recording proxy whose record is never
      // read.
      worker = new WorkerAbstraction(server.accept(), proxy(IncomingCommandHandler.class, new Object[1]),
          new MemoryLogger(), (thread, e) -> { }, ImmutableList.of());
      worker.startCommunication();

      // Each processor is mapped to the node equal to its socket id, and every node gets the full
      // memory; for HYPERTHREADED all four land on node 0 with 8 GB.
      Map<Processor, Integer> nodes = Maps.newHashMap();
      Map<Integer, MemoryUnit> nodeMemory = Maps.newHashMap();
      for (Processor processor : processors) {
        nodes.put(processor, processor.getSocketId());
        nodeMemory.put(processor.getSocketId(), memory);
      }
      // Reports the worker as AVAILABLE with these processors and memory; the cgroups flag decides
      // whether the unit is usable.
      worker.workerStarted(
          new DefaultHostInformation("worker1", "vcloud", "Test CPU", processors, nodes,
              Frequency.inGHz(2), memory, nodeMemory, cgroups),
          ExecutorState.emptyExecutorState(), Optional.of("worker1"),
          new WorkerRuntimeInformation(WorkerState.AVAILABLE, MemoryUnit.gigabyte(10),
              MemoryUnit.gigabyte(10), LoadData.invalidLoadData(), memory, nodeMemory,
              TimeInterval.seconds(1), false, ImmutableList.<String>of(), ImmutableList.<String>of(),
              new FileStorageInformation(0, MemoryUnit.zero(), MemoryUnit.gigabyte(1)),
              ImmutableSet.<Processor>of(), memory,
              new WorkerStatistic(0, 0, 1, LoadData.invalidLoadData())));
    }

    /** The next command the worker receives, as the WorkerAPI method it calls and its first argument. */
    public Object[] nextCommand() throws Exception {
      // Constructing an ObjectInputStream reads the master's stream header and blocks until it
      // arrives, so this waits for the first read.
      if (commands == null) {
        commands = new ObjectInputStream(workerEnd.getInputStream());
      }
      Object[] call = new Object[1];
      ((MasterToWorkerCommand) commands.readObject()).acceptAPI(null, proxy(WorkerAPI.class, call));
      return (Object[]) call[0];
    }

    @Override
    public void close() throws java.io.IOException {
      // The master's side is shut down first, then the worker end, then the listening socket.
      worker.terminateCommunication();
      workerEnd.close();
      server.close();
    }
  }

  @SuppressWarnings("unchecked")
  static <T> T proxy(Class<T> type, Object[] lastCall) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
        (p, method, args) -> {
          lastCall[0] = new Object[] {method.getName(), args == null ? null : args[0]};
          // Boolean methods get false because a null cannot be unboxed to a primitive boolean.
          return method.getReturnType() == boolean.class ? false : null;
        });
  }

  /**
   * A run of the command "true" with a one-minute time limit and one core; a memory limit is set
   * only when one is present.
   */
  public static Run run(Optional<MemoryUnit> memoryLimit) {
    LimitationsBuilder limitations = LimitationsBuilder.from(TimeInterval.minutes(1)).setCoreLimit(1);
    if (memoryLimit.isPresent()) {
      limitations.setMemoryLimit(memoryLimit.get());
    }
    return RunBuilder.forCommand(ImmutableList.of("true")).setLimitations(limitations.build()).build();
  }

  public static RunResult result(Run run) {
    // Built on the given run object so the unit can match the result to its assignment; its file
    // content is empty.
    return new RunResult(run, 0, TimeInterval.seconds(1), TimeInterval.seconds(1),
        ImmutableMap.<String, String>of(), DefaultFileContent.fromBytes(new byte[0]),
        ImmutableList.of(), new DummyHostInformation());
  }

  /** Two physical cores with two hardware threads each, on one socket. */
  private static final ImmutableSet<Processor> HYPERTHREADED = ImmutableSet.of(
      new Processor(0, 0, 0), new Processor(1, 1, 0), new Processor(2, 0, 0), new Processor(3, 1, 0));

  /**
   * Null in tests that never connect, which is why tearDown checks before closing.
   */
  private ConnectedWorker connected;

  @After
  public void tearDown() throws Exception {
    if (connected != null) {
      connected.close();
    }
  }

  private ScheduledRunCollection collectionOf(Run... runs) {
    // A new scheduler with an empty pool registers the collection without assigning anything,
    // leaving the test to call execute itself.
    return new DefaultScheduler(new DummyWorkerPool(), new EmptyStatisticsCollector(), (t, e) -> { },
        new MemoryLogger()).addRunCollection(
            DefaultRunCollection.forRuns(ImmutableList.copyOf(runs)).build(), new DummyUser(), false);
  }

  @Test
  public void siblingThreadsOfAnAssignedProcessorAreReservedToo() {
    // Reserving processor 2 on core 0 also removes its sibling 0, leaving both threads of core 1.
    assertEquals(ImmutableSet.of(new Processor(1, 1, 0), new Processor(3, 1, 0)),
        DefaultProcessingUnit.calculateUnreservedCores(HYPERTHREADED,
            ImmutableSet.of(new Processor(2, 0, 0))));
    // When every processor is reserved, nothing is left.
    assertEquals(ImmutableSet.of(),
        DefaultProcessingUnit.calculateUnreservedCores(HYPERTHREADED, HYPERTHREADED));
  }

  @Test
  public void runsReserveCoresAndMemoryUntilTheirResultArrives() throws Exception {
    connected = new ConnectedWorker(HYPERTHREADED, MemoryUnit.gigabyte(8), true);
    ProcessingUnit unit = connected.worker.getProcessingUnit();
    Run first = run(Optional.of(MemoryUnit.gigabyte(1)));
    Run second = run(Optional.of(MemoryUnit.gigabyte(2)));
    ScheduledRunCollection collection = collectionOf(first, second);

    // execute sends assignRun to the worker, which is read here so later reads see later commands.
    CheckedFuture<RunResult, RunExecutionAbortedException> firstResult = unit.execute(first, collection);
    assertEquals("assignRun", connected.nextCommand()[0]);
    unit.execute(second, collection);
    // Each run took one hardware thread, which blocks its sibling: no core is left.
    assertEquals(2, unit.getNumberOfReservedProcessors());
    // The two limits add up to 3 GB.
    assertEquals(MemoryUnit.gigabyte(3), unit.getReservedMemory());
    assertFalse(unit.hasFreeCapacity());
    // With no core free, the collection's requirements can't be met now.
    assertFalse(unit.currentlySatisfiesRequirements(collection.getRequirements()));

    RunResult result = result(first);
    // The result completes the first future with the same object and frees its core and its 1 GB,
    // leaving the second run's 2 GB.
    unit.setRunResult(result);
    assertSame(result, firstResult.checkedGet());
    assertTrue(unit.hasFreeCapacity());
    assertEquals(MemoryUnit.gigabyte(2), unit.getReservedMemory());
  }

  @Test
  public void runWithoutMemoryLimitTakesAllUnreservedMemory() throws Exception {
    connected = new ConnectedWorker(HYPERTHREADED, MemoryUnit.gigabyte(8), true);
    ProcessingUnit unit = connected.worker.getProcessingUnit();
    Run run = run(Optional.<MemoryUnit>absent());

    unit.execute(run, collectionOf(run));
    // The system's share of the memory is never handed out.
    assertEquals(MemoryUnit.gigabyte(8).minus(MemoryUnit.megabyte(256)), unit.getReservedMemory());
    assertFalse(unit.hasFreeCapacity());
  }

  @Test
  public void abortsFailTheRunAndUnknownRunsAreTreatedApart() throws Exception {
    connected = new ConnectedWorker(HYPERTHREADED, MemoryUnit.gigabyte(8), true);
    ProcessingUnit unit = connected.worker.getProcessingUnit();
    Run run = run(Optional.of(MemoryUnit.gigabyte(1)));
    CheckedFuture<RunResult, RunExecutionAbortedException> future = unit.execute(run, collectionOf(run));

    RunExecutionAbortedException reason = new RunExecutionAbortedException("crashed", true);
    // The abort fails the future with this very exception, which checkedGet rethrows unchanged.
    unit.setRunAborted(run, reason);
    try {
      future.checkedGet();
      fail();
    } catch (RunExecutionAbortedException e) {
      assertSame(reason, e);
    }
    // The abort released the run's reservation, leaving 0 reserved processors.
    assertEquals(0, unit.getNumberOfReservedProcessors());

    // A late abort is only logged, a result for a run never assigned is refused.
    unit.setRunAborted(run, reason);
    try {
      // The aborted run is no longer assigned, so its result is refused with
      // IllegalArgumentException.
      unit.setRunResult(result(run));
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void workerWithoutCgroupsIsNeverUsable() throws Exception {
    connected = new ConnectedWorker(HYPERTHREADED, MemoryUnit.gigabyte(8), false);
    // Without cgroups the unit is neither usable nor offers capacity, despite free cores and
    // memory.
    assertFalse(connected.worker.getProcessingUnit().isUsable());
    assertFalse(connected.worker.getProcessingUnit().hasFreeCapacity());
  }
}
