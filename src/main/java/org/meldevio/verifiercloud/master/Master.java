/*
 * Runs the master: the constructor takes all collaborators and registers the worker-pool listener.
 * start logs the hostname, starts deadlock detection, registers a shutdown hook, creates the
 * working directory and sets up file storage, starts the worker pool with the configured hosts,
 * starts client handling and initializes run result storage. A failing step is logged and flagged,
 * but the later steps still run, and any failure ends in one call to stop. stop runs its body at
 * most once, whether the failure path or the shutdown hook reaches it first, and it stops deadlock
 * detection, workers and clients, logs statistics and closes the logger.
 */
package org.meldevio.verifiercloud.master;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.application.ApplicationService;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.networking.establishing.server.ServerInitializationException;
import org.meldevio.verifiercloud.global.statistics.StatisticsCollector;
import org.meldevio.verifiercloud.global.util.deadlocks.DeadlockDetection;
import org.meldevio.verifiercloud.global.util.error_trigger.ErrorTriggerExecutor;
import org.meldevio.verifiercloud.global.util.system.SystemInformationProvider;
import org.meldevio.verifiercloud.master.clientside.ClientHandler;
import org.meldevio.verifiercloud.master.clientside.results.RunResultStorage;
import org.meldevio.verifiercloud.master.clientside.results.RunResultStorageInitializationException;
import org.meldevio.verifiercloud.master.files.ConcurrentMasterFileStorage;
import org.meldevio.verifiercloud.master.workerside.WorkerPool;
import org.meldevio.verifiercloud.master.workerside.WorkerPoolListener;
import org.meldevio.verifiercloud.transportable.workerstart.WorkerStartInformation;

public class Master implements ApplicationService {

  private final Logger logger;
  private final WorkerPool workerPool;
  private final ClientHandler clients;
  private final ConcurrentMasterFileStorage fileStorage;
  private final RunResultStorage runResultStorage;
  private final Path localPath;
  private final SystemInformationProvider sysInfoProvider;
  private final Collection<WorkerStartInformation> workerHosts;
  private final StatisticsCollector statisticsCollector;
  private final ErrorTriggerExecutor errorTriggerExecutor;

  /**
   * Set by the first stop call, so a second call from the failure path or the shutdown hook,
   * possibly on another thread, does nothing.
   */
  private final AtomicBoolean stopped = new AtomicBoolean(false);

  /**
   * Volatile because start writes it and stop may read it on the shutdown-hook thread; it stays
   * null if stop runs before start.
   */
  private volatile DeadlockDetection deadlockDetection;

  @Inject
  public Master(
      @Named("workerHosts")
      Collection<WorkerStartInformation> workerHosts,
      @Named("local-path")
      Path localPath,
      Logger logger,
      WorkerPool workerPool,
      ClientHandler clientHandler,
      WorkerPoolListener workerPoolListener,
      ConcurrentMasterFileStorage fileStorage,
      SystemInformationProvider sysInfoProvider,
      RunResultStorage runResultStorage,
      StatisticsCollector statisticsCollector,
      ErrorTriggerExecutor errorTriggerExecutor) {
    this.logger = Preconditions.checkNotNull(logger);
    this.sysInfoProvider = sysInfoProvider;
    this.workerPool = Preconditions.checkNotNull(workerPool);
    this.clients = Preconditions.checkNotNull(clientHandler);
    this.fileStorage = Preconditions.checkNotNull(fileStorage);
    this.runResultStorage = Preconditions.checkNotNull(runResultStorage);
    this.localPath = Preconditions.checkNotNull(localPath);
    this.workerHosts = Preconditions.checkNotNull(workerHosts);
    this.statisticsCollector = Preconditions.checkNotNull(statisticsCollector);
    this.errorTriggerExecutor = Preconditions.checkNotNull(errorTriggerExecutor);
    // Registered in the constructor, so the listener is attached before start initializes any
    // workers.
    workerPool.addWorkerPoolListener(workerPoolListener);
  }

  @Override
  public void start() {
    // Collects failures without leaving start: if the hostname lookup and the client server both
    // fail, both are logged before the single stop at the end.
    boolean fail = false;
    
    try {
      logger.logf(Level.INFO, "Starting master on %s.", sysInfoProvider.getHostname());
    } catch (UnknownHostException e) {
      logger.logf(Level.SEVERE, "Starting master failed. Could not determine hostname.");
      fail = true;
    }
    
    deadlockDetection = new DeadlockDetection(errorTriggerExecutor, logger);
    deadlockDetection.start();
    
    // The hook calls stop when the JVM shuts down; if stop already ran, the flag makes the call a
    // no-op.
    Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
      
      @Override
      public void run() {
        logger.logf(Level.INFO, "Master executes shutdown hook.");
        stop();
      }
    }));

    // The directory is created before file storage is initialized on it; if creation throws, file
    // storage is not initialized.
    try {
      Path workingDirectory = initializeWorkingDirectory(localPath);
      fileStorage.initializeFileStorage(workingDirectory);
    } catch (IOException e) {
      logger.logf(Level.SEVERE, "Failed to create working directory: %s", e.getMessage());
      fail = true;
    }

    try {
      workerPool.startProcessingAndInitializeWorkers(workerHosts);
    } catch (ServerInitializationException e) {
      logger.logf(Level.SEVERE, "Cannot start server for Workers: %s", e.getMessage());
      fail = true;
    }

    try {
      clients.startClientHandling();
    } catch (ServerInitializationException e) {
      logger.logf(Level.SEVERE, "Cannot start server for Clients: %s", e.getMessage());
      fail = true;
    }

    try {
      runResultStorage.initialize();
    } catch (RunResultStorageInitializationException e) {
      logger.logf(Level.SEVERE, "Failed to initialize run result storage: %s", e.getMessage());
      fail = true;
    }

    // Stops only after every step has been tried.
    if (fail) {
      stop();
    }
  }

  /**
   * Files.createDirectories also creates missing parents and does not fail when the directory
   * already exists, so repeated starts on the same path work.
   */
  private Path initializeWorkingDirectory(Path workingDirectory) throws IOException {
    Files.createDirectories(workingDirectory);
    return workingDirectory;
  }

  @Override
  public void stop() {
    // getAndSet tests and sets the flag in one atomic step, so two concurrent callers cannot both
    // enter.
    if (!stopped.getAndSet(true)) {
      logger.logf(Level.INFO, "Stopping master.");

      // Null when stop runs before start has created the detector.
      if (deadlockDetection != null) {
        deadlockDetection.stop();
      }

      workerPool.stopProcessingAndKillWorkers();
      clients.stopClientHandling();

      // Statistics are logged before the logger is closed, which is the last step.
      for (String statistic : statisticsCollector.getStatistics()) {
        logger.logf(Level.INFO, "%s", statistic);
      }

      try {
        logger.close();
      } catch (IOException e) {
        // A failure to close the logger goes to standard error, since the logger itself cannot be
        // used.
        System.err.println("Can not close logger:");
        e.printStackTrace();
      }
    }
  }
}
