/*
 * Represents one connected worker on the master side: it wraps the worker's socket through
 * NetworkAbstraction, queues every incoming worker command on the IncomingCommandHandler together
 * with this worker, and tracks the host information, id, runtime information and executor state
 * that the worker reports. The expected order is one workerStarted call followed by repeated
 * updateState calls; getters guarded by checkInitializationComplete throw IllegalStateException
 * until workerStarted has succeeded. Every state transition passes through the synchronized
 * setWorkerState, which notifies each WorkerEventListener. Once DEACTIVATED, through
 * terminateCommunication or a closed connection, the state stays DEACTIVATED and setAllRunsAborted
 * is called on the owned processing unit.
 */
package org.meldevio.verifiercloud.master.workerside;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;

import java.net.Socket;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.networking.interaction.ConnectionListener;
import org.meldevio.verifiercloud.global.networking.interaction.IncomingCommandHandler;
import org.meldevio.verifiercloud.global.networking.interaction.NetworkAbstraction;
import org.meldevio.verifiercloud.master.workerside.functional_idioms.ProcessorsToMaxCountPerSocket;
import org.meldevio.verifiercloud.transportable.commands.master_to_worker.MasterToWorkerCommand;
import org.meldevio.verifiercloud.transportable.commands.master_to_worker.StopWorkerCommand;
import org.meldevio.verifiercloud.transportable.commands.worker_to_master.WorkerToMasterCommand;
import org.meldevio.verifiercloud.transportable.info.master.ExternalWorkerState;
import org.meldevio.verifiercloud.transportable.info.master.WorkerSummary;
import org.meldevio.verifiercloud.transportable.info.processors.Processor;
import org.meldevio.verifiercloud.transportable.info.worker.ExecutorState;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerRuntimeInformation;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerState;
import org.meldevio.verifiercloud.transportable.info.worker.constant.HostInformation;
import org.meldevio.verifiercloud.transportable.run.constraints.requirements.Requirements;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public class WorkerAbstraction extends NetworkAbstraction<WorkerToMasterCommand, MasterToWorkerCommand, WorkerToMasterAPI> {

  //Log levels
  private static final Level LOG_LEVEL_WORKER = Level.FINE;
  /**
   * Used for log messages about changes to the executor state alone and for logging partition
   * details; it is finer than the level used for worker state changes.
   */
  private static final Level LOG_LEVEL_PARTITIONS = Level.FINER;

  private final Logger logger;
  /**
   * Holds a copy of the listeners passed to the constructor inside a synchronized list;
   * setWorkerState notifies them in list order.
   */
  private final List<WorkerEventListener> listeners;

  private final ProcessingUnit processingUnit;

  private volatile Optional<HostInformation> hostInfo;
  /**
   * The outer Optional is absent until workerStarted runs; the inner Optional is the id as the
   * worker reported it, which may itself be absent.
   */
  private volatile Optional<Optional<String>> workerId;

  /**
   * Starts as STARTING and is changed only in setWorkerState.
   */
  private volatile ExternalWorkerState workerState ;

  private volatile Optional<ExecutorState> executorState;
  private volatile Optional<WorkerRuntimeInformation> workerRuntimeInformation;

  /**
   * The usable memory computed by the previous isAddtionalRecourceFree call, kept so that the next
   * call can detect a growth in free memory.
   */
  private volatile MemoryUnit lastFreeMemory;

  /**
   * Cache for getMaxUsableCoreCountPerSocket; every updateState call clears it because the set of
   * unusable processors may have changed.
   */
  private transient Optional<Integer> maxUsableCoreCountPerSocket;

  /**
   * Set by stopWorker and terminateCommunication and never reset, so isStopped stays true
   * afterwards.
   */
  private final AtomicBoolean workerStopped;

  /**
   * Time in milliseconds of construction or of the last public updateState call;
   * getTimeSinceLastUpdate measures from it.
   */
  private volatile long lastUpdate;

  public WorkerAbstraction(Socket workerSocket, final IncomingCommandHandler<WorkerToMasterAPI> incQueue, final Logger logger, Thread.UncaughtExceptionHandler exceptionHandler, final List<WorkerEventListener> listeners) {
    super(workerSocket, exceptionHandler, logger, WorkerToMasterCommand.class);

    this.hostInfo = Optional.absent();
    this.workerId = Optional.absent();

    this.workerState = ExternalWorkerState.STARTING;

    this.executorState = Optional.absent();
    this.workerRuntimeInformation = Optional.absent();

    this.lastFreeMemory = MemoryUnit.zero();

    this.workerStopped = new AtomicBoolean(false);

    this.maxUsableCoreCountPerSocket = Optional.absent();

    this.lastUpdate = System.currentTimeMillis();

    if (logger == null) {
      throw new NullPointerException();
    }
    this.logger = logger;

    // The processing unit is created once here; getProcessingUnit returns this same instance for
    // the lifetime of the worker.
    processingUnit = new DefaultProcessingUnit(this, logger);

    this.listeners = Collections.synchronizedList(new LinkedList<WorkerEventListener>());
    this.listeners.addAll(listeners);

    // This connection listener routes received messages to incQueue and deactivates the worker
    // when the connection closes.
    addConnectionListener(new WorkerConnectionListener(incQueue));
  }

  /**
   * States whether the worker bas been started that is whether the state is not
   * {@link ExternalWorkerState#STARTING}.
   * @return true if the state is not {@link ExternalWorkerState#STARTING}, false else
   */
  public boolean isStarted() {
    // Also true after deactivation, because DEACTIVATED is not STARTING.
    return workerState != ExternalWorkerState.STARTING;
  }

  /**
   * States whether the state of the worker is a state should be considered as final initialization
   * state for this worker that is whether the state of the state is neither
   * {@link ExternalWorkerState#STARTING} nor {@link ExternalWorkerState#INITIALIZING}.
   *
   * @return true if the state is neither {@link ExternalWorkerState#STARTING}
   * nor {@link ExternalWorkerState#INITIALIZING}, false else.
   */
  public boolean finishedInitialization() {
    ExternalWorkerState currentWorkerState = workerState;
    return currentWorkerState != ExternalWorkerState.STARTING && currentWorkerState != ExternalWorkerState.INITIALIZING;
  }

  /**
   * This method shall be called when the worker starts working.
   * @param hostInfo information about the worker provided by the worker itself
   * @param initialState status information about the worker
   */
  public synchronized void workerStarted(final HostInformation hostInfo, final ExecutorState initialState, final Optional<String> workerId, final WorkerRuntimeInformation workerRuntimeInformation) {
    // A second call, or a call after deactivation, stops the worker and terminates the connection,
    // and then execution continues; if host info is already present, the checkState below throws
    // IllegalStateException.
    if (this.workerState != ExternalWorkerState.STARTING) {
      logger.logf(Level.WARNING, "Must not be called when state is %s.", this.workerState);
      stopWorker();
      terminateCommunication();
    }
    Preconditions.checkState(!this.hostInfo.isPresent());
    this.hostInfo = Optional.of(hostInfo);

    Preconditions.checkState(!this.workerId.isPresent());
    this.workerId = Optional.of(workerId);

    Preconditions.checkNotNull(initialState);
    // The initial executor state must not contain any partitions.
    Preconditions.checkArgument(initialState.getPartitions().isEmpty());

    this.workerRuntimeInformation = Optional.of(workerRuntimeInformation);

    // Passing true as additionalResourceFree makes the listeners treat the start itself as freeing
    // resources.
    updateState(workerRuntimeInformation.getState(), initialState, true);
  }

  public boolean isStopped() {
    return this.workerStopped.get();
  }

  public void stopWorker() {
    this.workerStopped.set(true);
    sendCommand(new StopWorkerCommand());
  }

  @Override
  public void terminateCommunication() {
    super.terminateCommunication();

    workerStopped.set(true);

    setStateDeactivate();
  }

  private void setStateDeactivate() {
    // The executor state is absent if the worker never started, and setWorkerState rejects null,
    // so an empty executor state is used in that case.
    ExecutorState procState = executorState.isPresent() ? executorState.get() : ExecutorState.emptyExecutorState();

    setWorkerState(ExternalWorkerState.DEACTIVATED, procState, false);

    RunExecutionAbortedException reason = new RunExecutionAbortedException("Worker is deactivated.", false);
    // Every run still assigned to the processing unit fails with a reason whose errorCaused flag
    // is false.
    processingUnit.setAllRunsAborted(reason);
  }

  public ExternalWorkerState getState() {
    return workerState;
  }

  /**
   * This method shall be called to update the external info about this worker.
   * @param executorState most recent status information about the worker
   */
  public synchronized void updateState(final ExecutorState executorState,
                                       final WorkerRuntimeInformation workerRuntimeInformation) {
    this.workerRuntimeInformation = Optional.of(workerRuntimeInformation);

    this.maxUsableCoreCountPerSocket = Optional.absent();

    lastUpdate = System.currentTimeMillis();

    // This must run before the private updateState, because it compares the new report against the
    // stored executorState and workerState, which setWorkerState may then overwrite.
    boolean additionalResourceFree = isAddtionalRecourceFree(workerRuntimeInformation, executorState);

    updateState(workerRuntimeInformation.getState(), executorState, additionalResourceFree);
  }

  private void updateState(final WorkerState workerState, final ExecutorState executorState,
                           boolean additionalResourceFree) {
    Preconditions.checkState(workerRuntimeInformation.isPresent());
    Preconditions.checkState(hostInfo.isPresent());
    ExternalWorkerState newState;

    // DEACTIVATED is terminal: whatever state the worker reports, it is ignored from then on.
    // Otherwise each WorkerState maps to the ExternalWorkerState of the same name, and any other
    // value throws a RuntimeException.
    switch (this.workerState) {
      case DEACTIVATED:
        newState = ExternalWorkerState.DEACTIVATED;
        break;
      default:
        switch (workerState) {
          case INITIALIZING:
            newState = ExternalWorkerState.INITIALIZING;
            break;
          case AVAILABLE:
            newState = ExternalWorkerState.AVAILABLE;
            break;
          case USER_OCCUPIED:
            newState = ExternalWorkerState.USER_OCCUPIED;
            break;
          case ERROR:
            newState = ExternalWorkerState.ERROR;
            break;
          case STOPPING:
            newState = ExternalWorkerState.STOPPING;
            break;
          default:
            throw new RuntimeException("Unknown state.");
        }
    }

    setWorkerState(newState, executorState, additionalResourceFree);
  }

  private void checkInitializationComplete() throws IllegalStateException {
    Preconditions.checkState(getState() != ExternalWorkerState.STARTING, "%s is not yet initialized.", this);
    Preconditions.checkState(hostInfo.isPresent());
    Preconditions.checkState(workerRuntimeInformation.isPresent());
    Preconditions.checkState(executorState.isPresent());
    Preconditions.checkState(workerId.isPresent());
  }

  private synchronized void setWorkerState(final ExternalWorkerState state, final ExecutorState procState, final boolean additionalResourceFree) {
    Preconditions.checkNotNull(state);
    Preconditions.checkNotNull(procState);

    ExternalWorkerState oldState = workerState;

    // True only for the first move away from STARTING into a state other than DEACTIVATED; no
    // caller ever sets STARTING again, so listeners receive workerStarted at most once.
    boolean workerStarted = workerState == ExternalWorkerState.STARTING && state != ExternalWorkerState.STARTING && state != ExternalWorkerState.DEACTIVATED;
    boolean workerStateChanged = state != workerState;
    // Counts as changed when no executor state was stored before, as is the case on the very first
    // report.
    boolean executorStateChanged = !executorState.isPresent() || !procState.equals(executorState.get());

    // A report that changes neither state and frees no resources is dropped entirely: nothing is
    // stored, logged or passed on to listeners.
    if (workerStateChanged || executorStateChanged || additionalResourceFree) {
      this.executorState = Optional.of(procState);
      workerState = state;

      if (logger.wouldLog(LOG_LEVEL_WORKER)) {
        if (workerStateChanged || executorStateChanged) {
          String stateDescription;
          //If partitions show log message accordingly
          if (logger.wouldLog(LOG_LEVEL_PARTITIONS)) {
            if (!procState.getPartitions().isEmpty()) {
              stateDescription = state.toString() + " " + procState;
            } else {
              stateDescription = state.toString();
            }
          } else {
            stateDescription = state.toString();
          }

          // A change of the worker state is logged at FINE, while a change of the executor state
          // alone is logged at FINER.
          logger.logf((workerStateChanged ? LOG_LEVEL_WORKER : LOG_LEVEL_PARTITIONS), "%s state changed to %s.", this, stateDescription);
        } else {
          if (additionalResourceFree) {
            // Inside this branch workerStateChanged is false, so the message is always logged at
            // the partitions level.
            logger.logf((workerStateChanged ? LOG_LEVEL_WORKER : LOG_LEVEL_PARTITIONS), "%s freed recources.", this);
          }
        }
      }

      //we update the event handlers
      for (WorkerEventListener listener : listeners) {
        // For each listener, workerStarted comes before workerStateChanged, and oldState is the
        // state that was in effect before this call.
        if (workerStarted) {
          listener.workerStarted(this);
        }

        listener.workerStateChanged(this, additionalResourceFree, oldState);
      }
    }
  }

  private boolean isAddtionalRecourceFree(final WorkerRuntimeInformation workerRuntimeInformation, final ExecutorState procState) {
    //We check if new resources become available that did not used to be available.
    MemoryUnit now = MemoryUnit.min(workerRuntimeInformation.getFreeMemory(), processingUnit.getUnreservedMemory());

    boolean available = workerRuntimeInformation.getState() == WorkerState.AVAILABLE;
    boolean moreFreeMemory = now.compareTo(this.lastFreeMemory) > 0;
    boolean lessRuns = !executorState.isPresent() || procState.getNumberOfPartitions() < executorState.get().getNumberOfPartitions();
    boolean previouslyNotReady = workerState != ExternalWorkerState.AVAILABLE;

    // Resources count as freed only while the worker reports AVAILABLE and it either was not
    // AVAILABLE before, runs fewer partitions than before (for example 2 instead of 3), or has
    // more usable memory than at the last report.
    boolean additionalResourceFree = available && (previouslyNotReady || lessRuns || moreFreeMemory);

    // This value is recorded even when the worker is not available, so the next comparison is
    // always made against the latest report.
    this.lastFreeMemory = now;

    logger.logf(Level.ALL, "Usable memory on %s: %s", this, now);

    return additionalResourceFree;
  }

  public TimeInterval getTimeSinceLastUpdate() {
    return TimeInterval.milliseconds(System.currentTimeMillis() - lastUpdate);
  }

  /**
   * We check if a given run can be executed on this worker.
   * @param requirements the requirements of the run
   * @return true if the run can be executed here else false
   * @throws IllegalStateException if the worker was not yet fully initialized
   */
  public boolean canSatisfyRequirements(Requirements requirements) {
    checkInitializationComplete();

    HostInformation hostInformation = getHostInformation();
    WorkerRuntimeInformation currentWorkerRuntimeInformation = getRuntimeInformation();

    ImmutableSet<Processor> useableProcessors = getUsableProcessors(currentWorkerRuntimeInformation);

    int maxUsableCoresPerSocket = getMaxUsableCoreCountPerSocket();

    // Checks against the reported free memory and NUMA memory, the host's processors minus those
    // reported as unusable, and the cached maximum number of cores per socket.
    return requirements.isSatisfiedBy(currentWorkerRuntimeInformation.getFreeMemory(),
        currentWorkerRuntimeInformation.getFreeNumaMemory(),
        useableProcessors,
        maxUsableCoresPerSocket,
        hostInformation);
  }

  private ImmutableSet<Processor> getUsableProcessors(final WorkerRuntimeInformation currentWorkerRuntimeInformation) {
    ImmutableSet<Processor> allProcessors = getHostInformation().getProcessors();

    ImmutableSet<Processor> unusableProcessors = currentWorkerRuntimeInformation.getUnusableProcessors();

    ImmutableSet<Processor> usableProcessors;
    // When no processor is reported as unusable, the host's set is returned without filtering.
    if (unusableProcessors.isEmpty()) {
      usableProcessors = allProcessors;
    } else {
      usableProcessors = FluentIterable.from(allProcessors)
                                       .filter(Predicates.not(Predicates.in(unusableProcessors))).toSet();
    }
    return usableProcessors;
  }

  /**
   * This method returns information about the host of this worker.
   * @throws IllegalStateException if the worker was not yet fully initialized
   */
  public HostInformation getHostInformation() {
    checkInitializationComplete();

    return hostInfo.get();
  }

  /**
   * This method returns volatile information about the current state of the host (e.g. currently
   * free memory) or information which is the result of executing the worker binary, e.g. how fast
   * certain operations are.
   * @return information about the worker's runtime.
   * @throws IllegalStateException if the worker was not yet fully initialized
   */
  public WorkerRuntimeInformation getRuntimeInformation() {
    checkInitializationComplete();

    return workerRuntimeInformation.get();
  }

  /**
   * Returns the maximum number of core for this worker.
   *
   * @return the number of core per socket that are available for execution.
   */
  public int getMaxUsableCoreCountPerSocket() {
    // The value is computed lazily from the current runtime information and kept until the next
    // updateState call. Before the worker has started, workerRuntimeInformation.get() throws
    // IllegalStateException.
    if (maxUsableCoreCountPerSocket.isPresent()) {
      return maxUsableCoreCountPerSocket.get();
    } else {
      ImmutableSet<Processor> useableProcessors = getUsableProcessors(workerRuntimeInformation.get());
      int maxUsableCoreCountPerSocket = ProcessorsToMaxCountPerSocket.INSTANCE.apply(useableProcessors);
      this.maxUsableCoreCountPerSocket = Optional.of(maxUsableCoreCountPerSocket);
      return maxUsableCoreCountPerSocket;
    }
  }

  public Optional<String> getWorkerId() {
    checkInitializationComplete();
    return workerId.get();
  }

  public ProcessingUnit getProcessingUnit() {
    return processingUnit;
  }

  /**
   * Returns a summary on the current status of this worker.
   * @throws IllegalStateException if the worker was not yet fully initialized
   */
  public synchronized WorkerSummary getWorkerSummary() {
    // The method holds the same monitor as updateState and setWorkerState, so the state, executor
    // state and runtime information in the summary all belong to one update.
    checkInitializationComplete();

    ProcessingUnitSnapshot snapshot = processingUnit.getSnapshot();
    MemoryUnit reservedMemory = snapshot.getReservedMemory();
    int reservedProcessors = snapshot.getReservedCoreCount();

    return new WorkerSummary(workerState, workerId.get(), executorState.get(), hostInfo.get(), workerRuntimeInformation.get(), reservedMemory, reservedProcessors);
  }

  @Override
  public String toString() {
    // The hostname is known only after workerStarted; this string also appears in log messages and
    // in crash report file names.
    if (hostInfo.isPresent()) {
      return "Worker[" + hostInfo.get().getHostname() + "]";
    } else {
      return "Worker[?]";
    }
  }

  private class WorkerConnectionListener implements ConnectionListener<WorkerToMasterCommand> {

    private final IncomingCommandHandler<WorkerToMasterAPI> incomingCommandHandler;

    private WorkerConnectionListener(IncomingCommandHandler<WorkerToMasterAPI> incQueue) {
      this.incomingCommandHandler = Preconditions.checkNotNull(incQueue);
    }

    @Override
    public void connectionClosed() {
      // A closed connection deactivates the worker and aborts its runs just as
      // terminateCommunication does, but it does not set workerStopped.
      setStateDeactivate();
    }

    @Override
    public void messageReceived(WorkerToMasterCommand message) {
      incomingCommandHandler.addCommand(WorkerAbstraction.this, message);
    }
  }

  /**
   * Callbacks fired from setWorkerState; workerStateChanged receives the state that was in effect
   * before the change.
   */
  public interface WorkerEventListener {
    //TODO include run results?

    void workerStateChanged(WorkerAbstraction workerAbstraction, boolean additionalResourceFree,
                            final ExternalWorkerState oldState);

    void workerStarted(WorkerAbstraction workerAbstraction);

    void newCommand(WorkerAbstraction workerAbstraction, WorkerToMasterCommand command);
  }
}
