package org.meldevio.verifiercloud.worker.network;

import com.google.common.hash.HashCode;
import com.google.common.util.concurrent.ListenableFuture;

import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.info.worker.ExecutorState;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerRuntimeInformation;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.RunResult;

/**
 * Outgoing side of the worker's link to the master. The send methods need an established
 * connection.
 */
public interface MasterConnection {

  /**
   * Connect to master. Starting the communication and execution of worker.
   * This method is asynchronous, in sense that it may happen that a connection is established,
   * but connection does not work properly for some reason.
   * Listenable future is returned, and registered callback
   * is triggered if the communication is working.
   * @return a future, indicating the result of communication to the Master
   */
  ListenableFuture<Boolean> connectToMaster();

  /**
   * Disconnect from Master.
   */
  void stopConnection();

  void sendStateUpdate(ExecutorState executorState,
                       WorkerRuntimeInformation workerRuntimeInformation);

  void sendRunResults(Run run, RunResult result);

  void rejectRun(Run run, String message, boolean error);

  void requestFile(HashCode fileHash);

  void reportWorkerCrash(FileContent crashReport);

  /**
   * Finishes registration and completes the future from connectToMaster with true. Allowed once
   * per connection attempt.
   */
  void completeInitialization();

}
