/*
 * Actions that a worker can trigger on the master. Each method receives the WorkerAbstraction on
 * which the command arrived. WorkerAbstraction uses this interface as the API type of both its
 * NetworkAbstraction and its IncomingCommandHandler.
 */
package org.meldevio.verifiercloud.master.workerside;

import com.google.common.base.Optional;
import com.google.common.hash.HashCode;

import org.meldevio.verifiercloud.global.networking.interaction.API;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.info.worker.ExecutorState;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerRuntimeInformation;
import org.meldevio.verifiercloud.transportable.info.worker.constant.HostInformation;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.RunResult;

public interface WorkerToMasterAPI extends API {

  /**
   * These parameters match those of WorkerAbstraction.workerStarted, though the executor state and
   * the worker id appear in a different order.
   */
  void workerStarted(final WorkerAbstraction worker,
                     final HostInformation hostInfo,
                     final Optional<String> workerId,
                     final ExecutorState executorState,
                     final WorkerRuntimeInformation runtimeInformation);

  void updateWorkerState(final WorkerAbstraction worker,
                         final ExecutorState executorState,
                         final WorkerRuntimeInformation runtimeInformation);

  /**
   * The errorCaused flag has the same meaning as the flag of the same name in
   * RunExecutionAbortedException.
   */
  void rejectRun(final WorkerAbstraction worker, final Run run, final String reason, final boolean errorCaused);

  void sendResults(final WorkerAbstraction worker, Run run, RunResult runResult);

  void sendFile(final WorkerAbstraction worker, final Run run, final FileContent fileContent);

  void requestFile(final WorkerAbstraction worker, final HashCode hash);

  /**
   * WorkerCrashReportWriter.write takes exactly this pair: the worker and its crash report.
   */
  void reportWorkerCrash(final WorkerAbstraction worker, final FileContent crashReport);
}
