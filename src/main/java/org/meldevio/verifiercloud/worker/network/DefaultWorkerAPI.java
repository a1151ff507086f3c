/*
 * Carries out the commands the master sends to the worker; they arrive here through the
 * incoming-command queue. Runs are delegated to the WorkerModel, received files to the
 * WorkerFileStorage, and state reports to MasterStateUpdate. Rejections go back through the
 * MasterConnection. After completeInitialization, a daemon timer checks that the master keeps
 * requesting state and stops the worker if it falls silent. Most unrecoverable errors also stop
 * the worker.
 */
package org.meldevio.verifiercloud.worker.network;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.hash.HashCode;
import com.google.common.util.concurrent.CheckedFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.Constants;
import org.meldevio.verifiercloud.global.application.ApplicationService;
import org.meldevio.verifiercloud.global.file_storage.FileNotAvailableException;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.util.system.SystemEnvironmentException;
import org.meldevio.verifiercloud.transportable.commands.worker_to_master.SendFileCommand;
import org.meldevio.verifiercloud.transportable.commands.worker_to_master.WorkerToMasterCommand;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.info.processors.Processor;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;
import org.meldevio.verifiercloud.worker.files.WorkerFileStorage;
import org.meldevio.verifiercloud.worker.info.MasterStateUpdate;
import org.meldevio.verifiercloud.worker.run.WorkerModel;
import org.meldevio.verifiercloud.worker.run.WorkerNotAvailableException;

public class DefaultWorkerAPI implements WorkerAPI {

  /**
   * Twenty state-request intervals; for example, a 5 s interval gives 100 s. The same value is
   * used as the timer's delay and as its period.
   */
  private static final TimeInterval LIVENESS_CRITERIUM = TimeInterval
          .seconds(Constants.WORKER_STATE_REQUEST_INTERVAL.toSeconds() * 20);

  private final Logger logger;

  private final ApplicationService worker;

  private final MasterStateUpdate masterStateUpdate;

  private final MasterConnection masterConnection;

  private final WorkerFileStorage workerFileStorage;

  private final WorkerModel workerSystem;

  /**
   * A daemon timer, so it does not keep the JVM alive after the worker stops.
   */
  private final Timer heartbeatTimer = new Timer("HeartbeatTimer", true);

  /**
   * Written by command handling and read by the timer thread, hence volatile; it starts at
   * construction time, so the first liveness window counts from then.
   */
  private volatile long lastStateRequest = System.currentTimeMillis();

  @Inject
  public DefaultWorkerAPI(ApplicationService worker,
                          WorkerModel workerSystem,
                          WorkerFileStorage workerFileStorage,
                          MasterStateUpdate masterStateUpdate,
                          MasterConnection masterConnection,
                          Logger logger) {
    this.logger = checkNotNull(logger);
    this.worker = checkNotNull(worker);
    this.masterConnection = checkNotNull(masterConnection);
    this.masterStateUpdate = checkNotNull(masterStateUpdate);
    this.workerFileStorage = checkNotNull(workerFileStorage);
    this.workerSystem = checkNotNull(workerSystem);

  }

  @Override
  public void requestState() {
    // Refreshes the liveness clock on every state request from the master, before the reply is
    // attempted.
    lastStateRequest = System.currentTimeMillis();
    try {
      masterStateUpdate.sendStateUpdateToMaster();
    } catch (IOException | SystemEnvironmentException e) {
      logger.logf(Level.SEVERE, e, "IOException: %s", e.getMessage());
      worker.stop();
    }
  }

  @Override
  public void assignRun(Run run, String runCollectionId, ImmutableSet<Processor> processors,
                        ImmutableMap<Integer, MemoryUnit> memoryLimitation) {
    checkNotNull(run);
    checkNotNull(runCollectionId);
    checkNotNull(processors);
    checkNotNull(memoryLimitation);
    try {
      workerSystem.addRun(run, runCollectionId, processors, memoryLimitation);
      logger.logf(Level.INFO, "Received run %s.", run);
    } catch (WorkerNotAvailableException e) {
      logger.logf(Level.INFO, "Rejected run %s.", run);
      // The error flag is true; the message tells the master that the worker's state, not the run
      // itself, caused the rejection.
      masterConnection.rejectRun(run, "Run cannot be executed, because worker is not AVAILABLE.", true);
    }
  }

  @Override
  public void sendFile(FileContent fileContent) {
    HashCode fileHash = fileContent.getFileHash();
    logger.logf(Level.FINER, "Received file %s", fileHash);
    try {
      // A file that cannot be written stops the worker instead of being reported back to the
      // master.
      workerFileStorage.addFile(fileContent);
    } catch (IOException e) {
      logger.logf(Level.SEVERE, e, "IOException when writing file: %s", e.getMessage());
      worker.stop();
    }

  }

  @Override
  public void abortRun(Run run) {
    workerSystem.cancelRun(run);
  }

  @Override
  public void requestResultFile(final MasterAbstraction master, final Run run, final HashCode fileHash) {
    checkNotNull(fileHash);
    // The file is produced asynchronously; the callback replies directly on the given master
    // abstraction rather than through masterConnection.
    CheckedFuture<FileContent, FileNotAvailableException> futureFile = workerSystem.requestFile(run, fileHash);
    FutureCallback<FileContent> futureCallback = new FutureCallback<FileContent>() {
      @Override
      public void onSuccess(FileContent file) {
        WorkerToMasterCommand cmd = new SendFileCommand(run, file);
        master.sendCommand(cmd);
      }

      @Override
      public void onFailure(Throwable t) {
        // A missing file rejects only the affected run; any other failure stops the worker.
        if (t instanceof FileNotAvailableException) {
          logger.logf(Level.SEVERE, t, "Requested file %s for %s is not available: %s", fileHash, run, t.getMessage());
          masterConnection.rejectRun(run, t.getMessage(), true);
        } else {
          logger.logf(Level.SEVERE, t, "Exception occured: %s", t.getMessage());
          worker.stop();
        }

      }
    };
    Futures.addCallback(futureFile, futureCallback);
  }

  @Override
  public void finishRun(Run run) {
    workerSystem.finishRun(run);
  }

  @Override
  public void completeInitialization() {
    // The connection future is resolved first, then liveness checks begin; the first check happens
    // one full criterion later.
    masterConnection.completeInitialization();

    heartbeatTimer.scheduleAtFixedRate(new CheckLivenessTask(), LIVENESS_CRITERIUM.toMilliseconds(),
            LIVENESS_CRITERIUM.toMilliseconds());
  }

  @Override
  public void stop() {
    logger.logf(Level.INFO, "Master sent shutdown command.");
    // Cancelled so no liveness check runs after a shutdown ordered by the master.
    heartbeatTimer.cancel();
    worker.stop();
  }

  @Override
  public void fileTransmissionError(HashCode fileHash) {
    logger.logf(Level.SEVERE, "Error: Requested file %s is not available on the master.", fileHash);
    worker.stop();
  }

  /**
   * Compares the time since the last state request with LIVENESS_CRITERIUM: with a 100 s
   * criterion, a gap of 120 s stops the worker, while a gap of exactly 100 s does not, because
   * compareTo must be greater than zero.
   */
  private class CheckLivenessTask extends TimerTask {

    @Override
    public void run() {
      TimeInterval timeSinceLastStateRequest = TimeInterval
              .milliseconds(System.currentTimeMillis() - lastStateRequest);

      if (timeSinceLastStateRequest.compareTo(LIVENESS_CRITERIUM) > 0) {
        worker.stop();
      }
    }

  }

}
