/*
 * Runs one worker partition as a state machine over a fixed, validated set of reserved processors
 * and memory, starting in an execution-initialising state. Each submitted event is handed to an
 * executor; on that thread the event picks the next state through double dispatch. When the state
 * object changes, the new state's entry action runs, then every listener is told.
 */
package org.meldevio.verifiercloud.worker.run.state_machine;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.transportable.info.processors.Processor;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerPartitionInformation;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerPartitionState;
import org.meldevio.verifiercloud.transportable.info.worker.constant.HostInformation;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.worker.files.WorkerFileStorage;
import org.meldevio.verifiercloud.worker.network.MasterConnection;
import org.meldevio.verifiercloud.worker.run.PartitionStateListener;
import org.meldevio.verifiercloud.worker.run.energy.EnergyMeasurement;
import org.meldevio.verifiercloud.worker.run.state_machine.events.Event;
import org.meldevio.verifiercloud.worker.run.state_machine.states.InitializeExecutionState;
import org.meldevio.verifiercloud.worker.run.state_machine.states.State;

public class DefaultWorkerPartition implements WorkerPartition {

  private final Logger logger;
  /**
   * Shared by all partitions in the JVM, so ids start at 0 and no two partitions share one, even
   * when built concurrently.
   */
  private static final AtomicInteger idCounter = new AtomicInteger(0);

  private final int id;
  private final String runCollectionId;

  private final ImmutableSet<Processor> reservedProcessors;
  private final ImmutableMap<Integer, MemoryUnit> reservedMemory;

  /**
   * Volatile because the executor thread replaces it while other threads read it through
   * getCurrentState.
   */
  private volatile State state;
  private final List<PartitionStateListener> stateChangeListeners;
  private final Executor eventHandler;

  public DefaultWorkerPartition(Iterable<PartitionStateListener> listeners, String runCollectionId,
                         ImmutableSet<Processor> reservedProcessors, ImmutableMap<Integer,
      MemoryUnit> memoryLimitation, HostInformation hostInformation,
                         ExecutorService eventHandler, WorkerFileStorage fileStorage, MasterConnection
                             masterConnection, Thread.UncaughtExceptionHandler
                             uncaughtExceptionHandler, boolean suppressCleanup,
                         final int maxRunResultFiles, EnergyMeasurement energy,
                                Logger logger) {
    this.logger = Preconditions.checkNotNull(logger);
    this.id = idCounter.getAndIncrement();
    this.runCollectionId = runCollectionId;
    // Calling size also rejects a null set with a NullPointerException; an empty set fails with
    // IllegalArgumentException.
    Preconditions.checkArgument(reservedProcessors.size() >= 1);
    this.reservedProcessors = reservedProcessors;
    Preconditions.checkNotNull(memoryLimitation);
    Preconditions.checkArgument(!memoryLimitation.isEmpty());
    this.reservedMemory = memoryLimitation;

    // Immutable snapshot: later changes to the source are not seen, and a null listener makes
    // copyOf throw.
    this.stateChangeListeners = ImmutableList.copyOf(listeners);
    // The initial state receives this partition before the constructor has finished assigning
    // eventHandler.
    this.state = new InitializeExecutionState(fileStorage, this, masterConnection, hostInformation,
        uncaughtExceptionHandler, suppressCleanup, maxRunResultFiles, energy, logger);
    this.eventHandler = eventHandler;
  }

  /**
   * Only the submission runs under this object's lock; the transition happens later on an executor
   * thread, so the old state may still be current when this returns.
   */
  @Override
  public synchronized void addEvent(final Event event) {
    Preconditions.checkNotNull(event);
    eventHandler.execute(new Runnable() {

      @Override public void run() {
        final State statePriorToEvent = state;
        state = event.accept(state);
        // a transition to an equal state must reuse the existing state object
        Preconditions.checkState(state == statePriorToEvent || !state.equals(statePriorToEvent), "%s state changed to itself with a new state-object.", state);
        // Compared by identity: getting the same object back means no transition, so the entry
        // action and listeners are skipped.
        if (state != statePriorToEvent) {
          // The entry action finishes before listeners are informed, so listeners see the state
          // after onEntry.
          state.onEntry();
          informAboutStateChange();
        }
      }
    });
  }

  /**
   * Logs the new state, then calls each listener in registration order, passing this partition.
   */
  private void informAboutStateChange() {
    logger.logf(Level.INFO, "Partition %s state changed to %s.", getId(), getCurrentState());
    for (PartitionStateListener stateChangeListener : stateChangeListeners) {
      stateChangeListener.stateChanged(this);
    }


  }

  @Override
  public synchronized WorkerPartitionState getCurrentState() {
    return this.state.getState();
  }

  @Override
  public int getNumberOfReservedProcessors() {
    return reservedProcessors.size();
  }

  @Override
  public Set<Processor> getReservedProcessors() {
    return this.reservedProcessors;
  }

  @Override
  public ImmutableMap<Integer, MemoryUnit> getReservedMemory() {
    return reservedMemory;
  }

  @Override
  public int getId() {
    return id;
  }

  @Override
  public String getRunCollectionId() {
    return runCollectionId;
  }

  /**
   * Builds a fresh snapshot on each call; its state goes stale once a queued event is processed.
   */
  @Override
  public WorkerPartitionInformation getInformation() {
    return new WorkerPartitionInformation(getId(), getCurrentState(), getReservedMemory(),
        getNumberOfReservedProcessors(), getRunCollectionId());
  }



}
