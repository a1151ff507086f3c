/*
 * Delivers file content from master to worker. The non-null FileContent reference is stored as
 * given, and acceptAPI hands it to WorkerAPI.sendFile.
 */
package org.meldevio.verifiercloud.transportable.commands.master_to_worker;

import static com.google.common.base.Preconditions.checkNotNull;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.worker.network.MasterAbstraction;
import org.meldevio.verifiercloud.worker.network.WorkerAPI;

@Immutable
public class SendFileCommand implements MasterToWorkerCommand
{
  private static final long serialVersionUID = 2329502822433951411L;

  private final FileContent fileContent;

  public SendFileCommand(FileContent pFileContent)
  {
    fileContent = checkNotNull(pFileContent);
  }

  @Override
  public void acceptAPI(MasterAbstraction pSender, WorkerAPI pApi)
  {
    // No run is attached here, unlike the worker-to-master SendFileCommand of the same name, which
    // also carries a Run.
    pApi.sendFile(fileContent);
  }

}
