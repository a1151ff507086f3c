/*
 * Moves file content tied to a run from worker to master. The command keeps the Run and its
 * FileContent, and acceptAPI passes both, with the sending worker, to WorkerToMasterAPI.sendFile.
 */
package org.meldevio.verifiercloud.transportable.commands.worker_to_master;

import static com.google.common.base.Preconditions.checkNotNull;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.master.workerside.WorkerAbstraction;
import org.meldevio.verifiercloud.master.workerside.WorkerToMasterAPI;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.run.Run;

@Immutable
public class SendFileCommand implements WorkerToMasterCommand
{
  private static final long serialVersionUID = 5718316585830188636L;

  private final Run run;
  private final FileContent fileContent;

  public SendFileCommand(Run run, FileContent pFileContent)
  {
    super();
    // The parameter run shadows the field, hence "this.run".
    this.run = checkNotNull(run);
    this.fileContent = checkNotNull(pFileContent);
  }


  @Override
  public void acceptAPI(WorkerAbstraction pSender, WorkerToMasterAPI pApi)
  {
    pApi.sendFile(pSender, run, fileContent);
  }

}
