/*
 * Handles the commands that workers send to the master. It completes a worker's start, passes
 * state updates on, and turns runs a worker rejects or finishes into aborts or results on that
 * worker's processing unit. A finished run's result waits in pendingRunResults until every result
 * file it lists is in the file storage. sendResults and each later sendFile call
 * finishRunOrRequestFile, which asks the worker for one missing file at a time and hands the
 * result over once none is missing. File requests from workers are answered asynchronously from
 * the file storage, and crash reports go to the crash report writer.
 */
package org.meldevio.verifiercloud.master.workerside;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.collect.MapConstraints.constrainedMap;

import com.google.common.base.Optional;
import com.google.common.collect.MapConstraint;
import com.google.common.hash.HashCode;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.application.ApplicationService;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.master.files.ConcurrentMasterFileStorage;
import org.meldevio.verifiercloud.transportable.commands.master_to_worker.FileNotAvailableCommand;
import org.meldevio.verifiercloud.transportable.commands.master_to_worker.RequestResultFileCommand;
import org.meldevio.verifiercloud.transportable.commands.master_to_worker.SendFileCommand;
import org.meldevio.verifiercloud.transportable.commands.master_to_worker.WorkerCompleteInitializationCommand;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.info.worker.ExecutorState;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerRuntimeInformation;
import org.meldevio.verifiercloud.transportable.info.worker.constant.HostInformation;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.RunResult;

/**
 * Implements {@link WorkerToMasterAPI}
 */
public class DefaultWorkerToMasterAPI implements WorkerToMasterAPI {

  private final Logger logger;
  private final ApplicationService master;
  private final ConcurrentMasterFileStorage fileStorage;
  private final WorkerCrashReportWriter workerCrashReportWriter;

  /**
   * Holds results whose files are not all stored yet, keyed by run. Every access below
   * synchronizes on this map, which wraps a plain HashMap.
   */
  private final Map<Run, RunResult> pendingRunResults =
      constrainedMap(
          new HashMap<Run, RunResult>(),
          new MapConstraint<Run, RunResult>() {
            @Override
            public void checkKeyValue(Run run, RunResult runResult) {
              // Makes put throw IllegalArgumentException when the result belongs to a different
              // run than its key.
              checkArgument(runResult.getRun().equals(run));
            }
          });

  @Inject
  public DefaultWorkerToMasterAPI(
      Logger logger,
      ApplicationService master,
      ConcurrentMasterFileStorage fileStorage,
      WorkerCrashReportWriter workerCrashReportWriter) {
    // Used only to stop the application when a requested file cannot be read.
    this.master = master;
    this.logger = checkNotNull(logger);
    this.fileStorage = checkNotNull(fileStorage);
    this.workerCrashReportWriter = checkNotNull(workerCrashReportWriter);
  }

  /**
   * Initializes the started worker with its host and runtime information and completes its
   * initialization.
   */
  @Override
  public void workerStarted(
      WorkerAbstraction worker,
      HostInformation hostInformation,
      Optional<String> workerId,
      ExecutorState executorState,
      WorkerRuntimeInformation workerRuntimeInformation) {

    // Worker is only allowed one initialization.
    if (worker.isStarted()) {
      logger.logf(
          Level.WARNING,
          "%s is trying to initialize, but is already initialized. Sending stop command.",
          worker);
      // Stopping the worker instead of initializing it again keeps the host and runtime
      // information from its first start.
      worker.stopWorker();
      return;
    }

    // Init. worker. This updates the worker state.
    worker.workerStarted(
        checkNotNull(hostInformation),
        checkNotNull(executorState),
        checkNotNull(workerId),
        checkNotNull(workerRuntimeInformation));

    // Complete the worker initializing.
    worker.sendCommand(new WorkerCompleteInitializationCommand());
  }

  /**
   * Updates the state of the started worker. Causes a change in the worker state.
   */
  @Override
  public void updateWorkerState(
      WorkerAbstraction worker,
      ExecutorState executorState,
      WorkerRuntimeInformation workerRuntimeInformation) {
    checkNotNull(worker);
    checkNotNull(executorState);

    // Only initialized worker can update their state.
    if (!worker.isStarted()) {
      logger.logf(
          Level.WARNING, "%s is trying to update worker state on uninitialized Worker.", worker);
      return;
    }
    worker.updateState(executorState, workerRuntimeInformation);
  }
  
  /**
   * A worker rejected a previously sent run. The {@link ProcessingUnit} is notified that the run
   * was aborted.
   */
  @Override
  public void rejectRun(WorkerAbstraction worker, Run run, String reason, boolean error) {
    checkNotNull(worker);
    checkNotNull(run);
    checkNotNull(reason);
    
    // Drops any result already waiting for this run, so a file that arrives later cannot deliver
    // that result after the abort.
    synchronized (pendingRunResults) {
      pendingRunResults.remove(run);
    }
    
    final RunExecutionAbortedException abortException = new RunExecutionAbortedException(reason, error);
    
    // The processing unit learns of the rejection through an exception that carries the worker's
    // reason and error flag.
    worker.getProcessingUnit().setRunAborted(run, abortException);

    logger.logf(
        Level.INFO,
        "%s rejected %s: %s",
        worker,
        run,
        reason);
  }

  @Override
  public void sendResults(WorkerAbstraction worker, Run run, RunResult runResult) {
    checkNotNull(worker);
    checkNotNull(run);
    checkNotNull(runResult);
    // Checked here as well as by the map constraint, so a mismatch fails before anything is logged
    // or stored.
    checkArgument(runResult.getRun().equals(run));

    logger.logf(Level.FINE, "Received result for %s from %s.", run, worker);

    // A second result for the same run replaces the waiting one. finishRunOrRequestFile takes the
    // same lock again, which Java monitors allow for the thread that already holds it.
    synchronized (pendingRunResults) {
      pendingRunResults.put(run, runResult);

      finishRunOrRequestFile(worker, run);
    }
  }

  /**
   * For example, a result listing three files, two of them unknown, first requests one unknown
   * hash. When that file is stored, the next call requests the second one. After the second
   * arrives, no file is missing, so the result is set and removed.
   */
  private void finishRunOrRequestFile(WorkerAbstraction worker, Run run) {
    synchronized (pendingRunResults) {

      // Nothing to do if no result for this run is pending.
      if (!pendingRunResults.containsKey(run)) {
        // Reached when a file arrives for a run whose result was already delivered, was aborted,
        // or never arrived.
        return;
      }

      RunResult runResult = pendingRunResults.get(run);
      checkState(runResult.getRun().equals(run));
      // Only the first unknown hash comes back, so each round requests just one file.
      Optional<HashCode> missingFile = stillMissingFileHash(runResult.getResultFiles());
      
      if (missingFile.isPresent()) {
        // The worker answers with sendFile, which ends by calling this method again.
        worker.sendCommand(new RequestResultFileCommand(run, missingFile.get()));
      } else {
        worker.getProcessingUnit()
        .setRunResult(runResult);
        // Removed only after handing the result over, so a late file for this run returns at the
        // containsKey check.
        pendingRunResults.remove(run);
      }
    }
  }

  @Override
  public void sendFile(WorkerAbstraction worker, Run run, FileContent file) {
    logger.logf(Level.FINEST, "Received the file %s from %s", file.getFileHash(), worker);
    try {
      fileStorage.addFile(file);
    } catch (IOException e) {
      logger
          .logf(Level.SEVERE, "IOException when writing to file storage: %s",
              e.getMessage());
          
      synchronized (pendingRunResults) {
        // Removed so a later file arrival cannot deliver a result for the aborted run.
        pendingRunResults.remove(run);
      }
      // A storage failure aborts the run as an error (flag true), using the IOException's message
      // as the reason.
      RunExecutionAbortedException abortException = new RunExecutionAbortedException(e.getMessage(), true);
      worker.getProcessingUnit()
          .setRunAborted(run, abortException);
    }
    // After a failed store the run is no longer pending, so this call returns early. After a
    // successful store it requests the next missing file or delivers the result.
    finishRunOrRequestFile(worker, run);
  }

  /**
   * Walks the files in iteration order and returns the hash of the first one the storage does not
   * know. It returns absent when all are known, which includes an empty collection.
   */
  private Optional<HashCode> stillMissingFileHash(Collection<FileAtRelativePath> files) {
    for (FileAtRelativePath relativePath : files) {
      if (!fileStorage.isFileKnown(relativePath.getFileHash())) {
        return Optional.of(relativePath.getFileHash());
      }
    }
    return Optional.<HashCode>absent();
  }

  /**
   * A {@link WorkerAbstraction} send this to the server, if the file is not known to the worker.
   */
  @Override
  public void requestFile(final WorkerAbstraction worker, final HashCode fileHash) {
    checkNotNull(worker);
    checkNotNull(fileHash);

    // The content is read asynchronously; the callback runs when the future completes, not within
    // this call.
    final ListenableFuture<FileContent> fileContentFuture = fileStorage.getFileContent(fileHash);
    Futures.addCallback(fileContentFuture, new FutureCallback<FileContent>() {

      @Override
      public void onSuccess(FileContent result) {
        worker.sendCommand(new SendFileCommand(result));
        logger.logf(Level.FINEST, "Sent file %s to %s.", fileHash, worker);
      }

      //The requested file could not be found
      @Override
      public void onFailure(Throwable t) {
        // TODO A failure in reading files may result in other problems.
        // Should the application continue in this cases or should it be stopped?
        
        // Quit this application
        logger.logf(Level.SEVERE, t, 
            "File with hash %s is not available, but requested by %s.",
            fileHash, worker);
        
        // The worker is told the file is missing before the master is stopped.
        worker.sendCommand(new FileNotAvailableCommand(fileHash));
        
        //Stop the server
        master.stop();
      }
    });
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void reportWorkerCrash(WorkerAbstraction worker, FileContent crashReport) {
    workerCrashReportWriter.write(worker, crashReport);
  }
}
