/*
 * Reports a worker's current executor state and runtime information to the master. The master
 * receives them through WorkerToMasterAPI.updateWorkerState, together with the sending worker.
 */
package org.meldevio.verifiercloud.transportable.commands.worker_to_master;

import static com.google.common.base.Preconditions.checkNotNull;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.master.workerside.WorkerAbstraction;
import org.meldevio.verifiercloud.master.workerside.WorkerToMasterAPI;
import org.meldevio.verifiercloud.transportable.info.worker.ExecutorState;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerRuntimeInformation;

@Immutable
public class WorkerStateUpdateCommand implements WorkerToMasterCommand
{
  private static final long serialVersionUID = 7460386131762126157L;

  private final WorkerRuntimeInformation workerRuntimeInformation;
  private final ExecutorState state;

  /**
   * Both parameters must be non-null. The state comes first, matching its position in the API
   * call.
   */
  public WorkerStateUpdateCommand(ExecutorState pState, WorkerRuntimeInformation pWorkerRuntimeInformation)
  {
    state = checkNotNull(pState);
    workerRuntimeInformation = checkNotNull(pWorkerRuntimeInformation);
  }

  @Override
  public void acceptAPI(WorkerAbstraction pSender, WorkerToMasterAPI pApi)
  {
    pApi.updateWorkerState(pSender, state, workerRuntimeInformation);
  }

}
