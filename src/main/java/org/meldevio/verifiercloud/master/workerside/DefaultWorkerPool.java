package org.meldevio.verifiercloud.master.workerside;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.FluentIterable.from;
import static com.google.common.collect.Lists.newCopyOnWriteArrayList;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.Socket;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.Constants;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.networking.establishing.server.ConnectionAcceptor;
import org.meldevio.verifiercloud.global.networking.establishing.server.ServerInitializationException;
import org.meldevio.verifiercloud.global.networking.interaction.IncomingCommandHandler;
import org.meldevio.verifiercloud.global.networking.interaction.SyncIncomingCommandHandler;
import org.meldevio.verifiercloud.global.util.system.SystemInformationProvider;
import org.meldevio.verifiercloud.master.networking.Server;
import org.meldevio.verifiercloud.master.workerside.bootstrapping.WorkerDispatcher;
import org.meldevio.verifiercloud.master.workerside.bootstrapping.WorkerStarter;
import org.meldevio.verifiercloud.master.workerside.functional_idioms.ProcessingUnitSnapshotExtractor;
import org.meldevio.verifiercloud.master.workerside.functional_idioms.SnapshotToProcessingUnit;
import org.meldevio.verifiercloud.master.workerside.functional_idioms.TrueIfFreeCapacityPredicate;
import org.meldevio.verifiercloud.master.workerside.functional_idioms.WorkerAbstractionToProcessingUnitFunction;
import org.meldevio.verifiercloud.master.workerside.functional_idioms.WorkerEqualityPredicate;
import org.meldevio.verifiercloud.master.workerside.functional_idioms.WorkerFinishedInitializationPredicate;
import org.meldevio.verifiercloud.master.workerside.functional_idioms.WorkerStartedPredicate;
import org.meldevio.verifiercloud.master.workerside.functional_idioms.WorkerSummaryFunction;
import org.meldevio.verifiercloud.transportable.commands.master_to_worker.RequestWorkerStateCommand;
import org.meldevio.verifiercloud.transportable.commands.worker_to_master.WorkerToMasterCommand;
import org.meldevio.verifiercloud.transportable.info.master.ExternalWorkerState;
import org.meldevio.verifiercloud.transportable.info.master.WorkerSummary;
import org.meldevio.verifiercloud.transportable.info.worker.constant.HostInformation;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;
import org.meldevio.verifiercloud.transportable.workerstart.WorkerStartInformation;

/**
 * Manages the workers that connect to the master and stops workers that exceed the liveness
 * criterium.
 */
public class DefaultWorkerPool implements WorkerPool {

  /**
   * Both heartbeat timers run at this period, and LIVENESS_CRITERIUM is 15 of these periods. For
   * example, an interval of 2 seconds gives a 30 second limit.
   */
  private static final TimeInterval STATE_REQUEST_INTERVAL = Constants.WORKER_STATE_REQUEST_INTERVAL;
  
  /**
   * The time without any update after which a worker is shut down.
   */
  private static final TimeInterval LIVENESS_CRITERIUM = 
      TimeInterval.seconds(STATE_REQUEST_INTERVAL.toSeconds() * 15);
  
  /**
   * Stop a worker due to non-response
   */
  private class CheckLivenessTask extends TimerTask {
    
    /**
     * Iterates a snapshot of the copy-on-write list, so workers removed by deactivation during the
     * loop do not disturb the iteration.
     */
    @Override
    public void run() {
      for (WorkerAbstraction worker : workers) {
        
        // Read once, so the comparison and the log message use the same value.
        final TimeInterval timeSinceUpdate = worker.getTimeSinceLastUpdate();
        
        // A worker that is started but no longer alive matches neither branch and is left alone
        // here.
        if(worker.isStarted() && worker.isAlive()) {
          //A running worker did not communicate the last 15 intervals
          if(timeSinceUpdate.compareTo(LIVENESS_CRITERIUM) > 0) {
            // last state is older than LIVENESS_CRITERIUM => remove worker from pool
            logger.logf(
                Level.WARNING,
                "Stopping %s due to response time out. No update for %s.", 
                worker,
                timeSinceUpdate);
            
            //Take the most rude way to stop the worker
            worker.stopWorker();
            // The stop is issued while the connection is still open; only then is the
            // communication cut.
            worker.terminateCommunication();
          }
        } else {
          //A starting worker did not communicate in the last 15 intervals.
          if (!worker.isStarted() && timeSinceUpdate.compareTo(LIVENESS_CRITERIUM) > 0) {
            // last state is older than LIVENESS_CRITERIUM => remove worker from pool
            logger.logf(
                Level.WARNING,
                "Stopping uninitialized %s due to response time out. No update for %s.", 
                worker,
                timeSinceUpdate);
            
            worker.stopWorker();
            worker.terminateCommunication();
          }
        }
      }
    }
  }
  
  /**
   * Sends a request to all workers, that we want their worker state and all resource usage
   * information.
   */
  private class RequestStateTask extends TimerTask {

    @Override
    public void run() {
      // Only started workers are polled. A starting worker is not asked, so its silence is handled
      // by CheckLivenessTask alone.
      for (WorkerAbstraction worker : workers) {
        if (worker.isStarted()) {
          worker.sendCommand(new RequestWorkerStateCommand());
        }
      }
    }

  }

  /**
   * One instance is created per accepted connection.
   */
  private class WorkerListener implements WorkerAbstraction.WorkerEventListener {

    @Override
    public void newCommand(WorkerAbstraction worker, WorkerToMasterCommand cmd) {
      // Commands are handed to incQueue and not processed on the calling thread.
      incQueue.addCommand(worker, cmd);
    }

    /**
     * Listens to state changes of the worker, and notifies the processing unit.
     */
    @Override
    public void workerStateChanged(
        WorkerAbstraction worker, 
        boolean additionalResourceFree,
        ExternalWorkerState oldState) {
      switch (worker.getState()) {

        case DEACTIVATED: {
          workerDeactivated(worker, oldState);
          break;
        }
        
        case INITIALIZING:
        case USER_OCCUPIED:
        case AVAILABLE:
        case STOPPING: {
          // Pass message about the state change to the processing unit
          for (WorkerPoolListener listener : workerPoolListeners) {
            listener.processingUnitStateChanged(
                worker.getProcessingUnit(), 
                additionalResourceFree);
          }
          break;
        }
        
        // Only a stop is issued here; listeners are not notified for ERROR.
        case ERROR: {
          worker.stopWorker();
          break;
        }
        default:
          // STARTING has no case, so a state change reported while in STARTING throws. A new
          // ExternalWorkerState value also needs a case here.
          throw new RuntimeException("Missing state " + worker.getState());
      }
    }

    private void workerDeactivated(WorkerAbstraction worker, ExternalWorkerState oldState) {
      // Removed first, so the recount below no longer includes this worker.
      workers.remove(worker);
      
      // Nothing more to do for a worker that was still starting.
      if (oldState == ExternalWorkerState.STARTING) {
        // A worker that never started was never announced to the dispatcher or to listeners, so
        // there is nothing to undo.
        return;
      }
            
      final String hostname = worker.getHostInformation().getHostname();
      
      // recount number of running workers on this machine, 
      final FluentIterable<WorkerAbstraction> workersWithEqualHostname = 
          FluentIterable.from(workers)
              .filter(new WorkerEqualityPredicate(hostname));
      
      // Do this only, if we don't have any more workers left on this machine. 
      if (workersWithEqualHostname.isEmpty()) {

        //Release the host for reallocation
        if (worker.getWorkerId().isPresent()) {
          // The host is released only when its last worker is gone, so a duplicate worker closing
          // does not free a host that is still in use.
          workerDispatcher.setHostStatus(worker.getWorkerId().get(), false);
        }
        
        // Inform that a worker was closed.
        logger.logf(
            Level.FINEST,
            "Current number of workers: %d",
            workers.size());
        
        // Pass message about the state change to the processing unit
        for (WorkerPoolListener listener : workerPoolListeners) {
          // Listeners are told only once per host, when its last worker disappears.
          listener.processingUnitUnavailable(
              worker.getProcessingUnit());
        }
      }
    }

    /**
     * Is called, if a worker is started. Activates the host on the worker dispatcher.
     * 
     * <p>Tasks of this method are:
     * <ul>
     *  <li>Activate the host on the worker dispatcher</li>
     *  <li>Notifies all WorkerPoolListeners via {@link WorkerPoolListener#processingUnitAvailable()}</li>
     *  <li>{@link Preconditions#checkArgument(boolean) Validate}, that the worker is no longer starting.</li>
     *  <li>{@code startedWorker.stopWorker()} when a host is started in multiple workers</li>
     * </ul>
     * </p>
     */
    @Override
    public void workerStarted(WorkerAbstraction startedWorker) {
      // Throws IllegalArgumentException if the worker is still STARTING.
      Preconditions.checkArgument(startedWorker.getState() != ExternalWorkerState.STARTING);

      final HostInformation info = checkNotNull(startedWorker.getHostInformation());
      final String newHostname = info.getHostname();

      // recount number of running workers on the machine, the new worker runs on. 
      final FluentIterable<WorkerAbstraction> workersWithNewHostname = 
          from(workers)
              .filter(new WorkerEqualityPredicate(newHostname));
      
      //Only one worker offering to work on one host is allowed.
      if(workersWithNewHostname.size() > 1) {
        logger.logf(
            Level.WARNING, "Stopping second worker running on %s. ", newHostname);
        startedWorker.stopWorker();
        return;
      }
      
      if (startedWorker.getWorkerId().isPresent()) {
        workerDispatcher.setHostStatus(startedWorker.getWorkerId().get(), true);
      }
      
      // Write some info messages to the logger.
      logger.logf(
          Level.INFO,
          "Worker ready: %s@%s -- %s [%d processors, %s memory]", 
          info.getUser(), 
          info.getHostname(), 
          info.getCPUName(), 
          info.getNumberOfProcessors(),
          info.getTotalMemory());

      // Let the worker pool handle the new worker
      for (WorkerPoolListener listener : workerPoolListeners) {
        listener.processingUnitAvailable();
      }
    }
    
  }

  private final Logger logger;
  private final Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
  /**
   * Copy-on-write, because the timer thread, the accept thread and listener callbacks all iterate
   * and modify this list concurrently.
   */
  private final Collection<WorkerAbstraction> workers = newCopyOnWriteArrayList();
  private final IncomingCommandHandler<WorkerToMasterAPI> incQueue;
  private final Collection<WorkerPoolListener> workerPoolListeners = newCopyOnWriteArrayList();
  private final Server server;

  /**
   * Daemon timer, so it does not keep the JVM alive. Both tasks share its single thread, so a slow
   * run of one task delays the other.
   */
  private final Timer heartbeatTimer = new Timer("WorkerPoolHeartbeatTimer", true);

  private final WorkerDispatcher workerDispatcher;

  @Inject
  public DefaultWorkerPool(
      WorkerToMasterAPI api,
      WorkerStarter workerStarter,
      SystemInformationProvider sysInfoProvider,
      WorkerDispatcher workerDispatcher,
      @Named("worker-to-master-port") Integer workerToMasterPort,
      Thread.UncaughtExceptionHandler uncaughtExceptionHandler,
      Logger logger) {
    this.logger = checkNotNull(logger);
    this.uncaughtExceptionHandler = checkNotNull(uncaughtExceptionHandler);
    server =
        new Server(
            workerToMasterPort,
            new WorkerConnectionAcceptor(),
            uncaughtExceptionHandler,
            logger);
    incQueue = new SyncIncomingCommandHandler<>(api, logger);
    this.workerDispatcher = workerDispatcher;
  }

  @Override
  public void addWorkerPoolListener(WorkerPoolListener workerPoolListener) {
    workerPoolListeners.add(checkNotNull(workerPoolListener));
  }

  /**
   * Starts and initializes workers. Tasks of this method are
   * <ul>
   *  <li>Start the incoming command queue.</li>
   *  <li>Start the server that waits for the worker callback.</li>
   *  <li>Startup the workers.</li>
   *  <li>Schedule various heart-beat threads</li>
   * </ul>
   */
  @Override
  public void startProcessingAndInitializeWorkers(
      Collection<WorkerStartInformation> workerHosts) throws ServerInitializationException {
    // The command queue starts first so early connections have a consumer. The server starts
    // before dispatching so started workers can connect back. Calling this again after
    // stopProcessingAndKillWorkers throws, because the timer is cancelled.
    incQueue.start();
    server.startServer();
    workerDispatcher.start(checkNotNull(workerHosts));
    
    // Request the worker state at regular intervals. This also includes current resource usage 
    // information and the health status.
    heartbeatTimer.scheduleAtFixedRate(
        new RequestStateTask(), 
        0,
        STATE_REQUEST_INTERVAL.toMilliseconds());
    
    // Checks whether a worker has not responded for a long time and lets the worker die.
    heartbeatTimer.scheduleAtFixedRate(
        new CheckLivenessTask(), 
        0, 
        STATE_REQUEST_INTERVAL.toMilliseconds());
  }

  /**
   * Shuts down all workers and the server
   */
  @Override
  public void stopProcessingAndKillWorkers() {
    // Stop the running dispatch task.
    workerDispatcher.stop();
    
    // The dispatcher and server stop first, so no new workers arrive while the existing ones are
    // stopped.
    server.stopServer();
    for (WorkerAbstraction worker : workers) {
      worker.stopWorker();
    }
    // Cancelled so the liveness check does not act on workers during shutdown.
    heartbeatTimer.cancel();

    // Waits up to 10000 ms, polling every 100 ms, for deactivation to empty the list. Interrupts
    // are swallowed, so only the deadline or an empty list ends the wait.
    final long timeToStopMillis = System.currentTimeMillis() + 10000;
    while(timeToStopMillis > System.currentTimeMillis() && !workers.isEmpty()) {
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        // Ignore interrupts and try it yet another time until it's time out.
      }
    }
    
    // Workers still listed after the deadline have their connection cut.
    for (WorkerAbstraction worker : workers) {
      worker.terminateCommunication();
    }
    
    // Stopped last, so commands arriving during shutdown are still handled.
    incQueue.stop();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ImmutableList<ProcessingUnit> getProcessingUnitsWithFreeCapacity() {
    // Sorting is done on snapshots, so comparisons use fixed values while live units keep changing
    // capacity.
    final ImmutableList<ProcessingUnitSnapshot> sortedList = 
        FluentIterable.from(workers)
        .filter(WorkerFinishedInitializationPredicate.INSTANCE)
        .transform(WorkerAbstractionToProcessingUnitFunction.INSTANCE)
        .filter(TrueIfFreeCapacityPredicate.INSTANCE)
        .transform(ProcessingUnitSnapshotExtractor.INSTANCE)
        .toSortedList(Ordering.natural());
    
    return FluentIterable.from(sortedList)
        .transform(SnapshotToProcessingUnit.INSTANCE)
        .toList();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ImmutableCollection<ProcessingUnit> getAllProcessingUnits() {
    return FluentIterable.from(workers)
        .filter(WorkerStartedPredicate.INSTANCE)
        .transform(WorkerAbstractionToProcessingUnitFunction.INSTANCE)
        .toList();
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public ImmutableList<WorkerSummary> getWorkerSummaries() {
    return FluentIterable.from(workers)
        .filter(WorkerStartedPredicate.INSTANCE)
        .transform(new WorkerSummaryFunction())
        .toList();
  }

  /**
   * A class to accept workers, and add them to the pool.
   */
  private class WorkerConnectionAcceptor implements ConnectionAcceptor {

    /**
     * A worker joins the pool at connect time, before it has started. The timers and the hostname
     * counts therefore see it from this point.
     */
    @Override
    public void acceptSocket(Socket clientSocket) {
      List<WorkerAbstraction.WorkerEventListener> workerListeners = Lists.newLinkedList();
      workerListeners.add(new WorkerListener());
      WorkerAbstraction worker =
          new WorkerAbstraction(
              clientSocket,
              incQueue,
              logger,
              uncaughtExceptionHandler,
              workerListeners);
      worker.startCommunication();
      // Communication starts before the worker is listed in the pool.
      workers.add(worker);
    }

  }

  /**
   * Adds a new worker host to the worker dispatcher.
   */
  @Override
  public void addWorker(WorkerStartInformation workerStartInformation) {
    workerDispatcher.addHost(checkNotNull(workerStartInformation));
  }

  @Override
  public boolean removeWorker(String hostname) {
    // A null or empty hostname throws IllegalArgumentException.
    checkArgument(!Strings.isNullOrEmpty(hostname));
    
    //Ensure the host will no longer be dispatched.
    boolean workerMatched = workerDispatcher.removeAvailableHost(hostname);
    
    // Live filtered view over the copy-on-write list; the loop sees a snapshot.
    final Collection<WorkerAbstraction> activeWorkerOnHost = 
        Collections2.filter(workers, new WorkerEqualityPredicate(hostname));
    
    for (WorkerAbstraction worker : activeWorkerOnHost) {
      if (worker.getWorkerId().isPresent()) {
        final String workerId = worker.getWorkerId().get();
        // Also removed under the worker id, the key that setHostStatus uses.
        workerDispatcher.removeAvailableHost(workerId);
      }
      
      worker.stopWorker();
      // Returns true if the dispatcher knew the host or any connected worker ran on it.
      workerMatched = true;
    }
    return workerMatched;
  }

  @Override
  public ImmutableList<String> getAvailableHosts() {
    return workerDispatcher.availableHosts();
  }

}
