/*
 * Sends a worker's crash report, held as FileContent, to the master. The master receives it
 * through WorkerToMasterAPI.reportWorkerCrash, together with the sending worker.
 */
package org.meldevio.verifiercloud.transportable.commands.worker_to_master;

import static com.google.common.base.Preconditions.checkNotNull;

import org.meldevio.verifiercloud.master.workerside.WorkerAbstraction;
import org.meldevio.verifiercloud.master.workerside.WorkerToMasterAPI;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;

public class ReportWorkerCrash implements WorkerToMasterCommand
{

  private static final long serialVersionUID = 2L;

  private final FileContent crashReport;

  public ReportWorkerCrash(FileContent pCrashReport)
  {
    // A null report is refused at construction with NullPointerException.
    crashReport = checkNotNull(pCrashReport);
  }

  @Override
  public void acceptAPI(WorkerAbstraction pSender, WorkerToMasterAPI pApi)
  {
    pApi.reportWorkerCrash(pSender, crashReport);
  }

}
