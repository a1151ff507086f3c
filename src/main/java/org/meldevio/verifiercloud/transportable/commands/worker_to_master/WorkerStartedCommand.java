/*
 * Announces a newly started worker to the master, carrying host information, the executor state,
 * runtime information and an optional worker id. acceptAPI passes them with the sending worker to
 * WorkerToMasterAPI.workerStarted. The call uses a different order from the constructor: the id
 * comes before the executor state.
 */
package org.meldevio.verifiercloud.transportable.commands.worker_to_master;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Optional;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.master.workerside.WorkerAbstraction;
import org.meldevio.verifiercloud.master.workerside.WorkerToMasterAPI;
import org.meldevio.verifiercloud.transportable.info.worker.ExecutorState;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerRuntimeInformation;
import org.meldevio.verifiercloud.transportable.info.worker.constant.HostInformation;

@Immutable
public class WorkerStartedCommand implements WorkerToMasterCommand
{
  private static final long serialVersionUID = 806684740960053335L;

  private final HostInformation hostInfo;
  private final ExecutorState executorState;
  private final WorkerRuntimeInformation workerRuntimeInformation;
  /**
   * This is a Guava Optional, which may be absent when no id is given.
   */
  private final Optional<String> workerId;

  public WorkerStartedCommand(HostInformation pHostInfo, ExecutorState pProcessorState, Optional<String> pWorkerId, WorkerRuntimeInformation pWorkerRuntimeInformation)
  {
    hostInfo = checkNotNull(pHostInfo);
    executorState = checkNotNull(pProcessorState);
    workerRuntimeInformation = checkNotNull(pWorkerRuntimeInformation);

    // An absent id is accepted, but passing null instead of Optional.absent() throws
    // NullPointerException.
    workerId = checkNotNull(pWorkerId);
  }

  @Override
  public void acceptAPI(WorkerAbstraction pSender, WorkerToMasterAPI pApi)
  {
    pApi.workerStarted(pSender, hostInfo, workerId, executorState, workerRuntimeInformation);
  }

}
