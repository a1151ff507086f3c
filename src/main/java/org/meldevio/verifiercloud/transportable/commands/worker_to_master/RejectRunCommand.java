/*
 * Lets a worker decline a run. It carries the run, a reason text and an error flag, and acceptAPI
 * passes them with the sending worker to WorkerToMasterAPI.rejectRun.
 */
package org.meldevio.verifiercloud.transportable.commands.worker_to_master;

import static com.google.common.base.Preconditions.checkNotNull;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.master.workerside.WorkerAbstraction;
import org.meldevio.verifiercloud.master.workerside.WorkerToMasterAPI;
import org.meldevio.verifiercloud.transportable.run.Run;

@Immutable
public class RejectRunCommand implements WorkerToMasterCommand
{
  private static final long serialVersionUID = -9028285180480452114L;

  private final Run run;
  private final String reason;
  /**
   * The flag may take either value, but run and reason must be non-null.
   */
  private final boolean error;

  public RejectRunCommand(Run pRun, String pReason, boolean pError)
  {
    run = checkNotNull(pRun);
    reason = checkNotNull(pReason);
    error = pError;
  }

  @Override
  public void acceptAPI(WorkerAbstraction pWorker, WorkerToMasterAPI pApi)
  {
    pApi.rejectRun(pWorker, run, reason, error);
  }

}
