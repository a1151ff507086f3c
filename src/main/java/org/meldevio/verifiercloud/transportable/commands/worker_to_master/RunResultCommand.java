/*
 * Delivers a run's result from worker to master. acceptAPI hands the sending worker, the run and
 * its RunResult to WorkerToMasterAPI.sendResults.
 */
package org.meldevio.verifiercloud.transportable.commands.worker_to_master;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.master.workerside.WorkerAbstraction;
import org.meldevio.verifiercloud.master.workerside.WorkerToMasterAPI;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.RunResult;

@Immutable
public class RunResultCommand implements WorkerToMasterCommand
{
  private static final long serialVersionUID = 356678205409181075L;

  private final RunResult runResult;
  private final Run run;

  public RunResultCommand(Run pRun, RunResult pRunResult)
  {
    runResult = checkNotNull(pRunResult);

    run = checkNotNull(pRun);
    // The result must belong to this run: getRun() must equal pRun, or IllegalArgumentException is
    // thrown. Both null checks come first, so a null argument fails with NullPointerException
    // before this comparison is reached.
    checkArgument(pRunResult.getRun().equals(pRun));
  }

  @Override
  public void acceptAPI(WorkerAbstraction pSender, WorkerToMasterAPI pApi)
  {
    pApi.sendResults(pSender, run, runResult);
  }


}
