/*
 * Asks a worker to abort a run. It holds one non-null Run, and acceptAPI passes that Run to
 * WorkerAPI.abortRun, ignoring the sender.
 */
package org.meldevio.verifiercloud.transportable.commands.master_to_worker;

import static com.google.common.base.Preconditions.checkNotNull;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.worker.network.MasterAbstraction;
import org.meldevio.verifiercloud.worker.network.WorkerAPI;

@Immutable
public class CancelRunCommand implements MasterToWorkerCommand
{
  private static final long serialVersionUID = -8482132184377726700L;

  private final Run run;

  public CancelRunCommand(Run pRun)
  {
    // A null run fails here with NullPointerException, when the command is built rather than when
    // it is received.
    run = checkNotNull(pRun);
  }

  @Override
  public void acceptAPI(MasterAbstraction pSender, WorkerAPI pApi)
  {
    pApi.abortRun(run);
  }

}
