/*
 * Tells a worker that a run is finished. The command carries the non-null Run, and acceptAPI calls
 * WorkerAPI.finishRun with it, without the sender.
 */
package org.meldevio.verifiercloud.transportable.commands.master_to_worker;

import static com.google.common.base.Preconditions.checkNotNull;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.worker.network.MasterAbstraction;
import org.meldevio.verifiercloud.worker.network.WorkerAPI;

@Immutable
public class FinishRunCommand implements MasterToWorkerCommand
{
  private static final long serialVersionUID = 1536533804130021566L;

  private final Run run;

  public FinishRunCommand(Run pRun)
  {
    // checkNotNull returns its argument, so the check and the assignment happen in one step.
    run = checkNotNull(pRun);
  }


  @Override
  public void acceptAPI(MasterAbstraction pSender, WorkerAPI pApi)
  {
    pApi.finishRun(run);
  }

}
