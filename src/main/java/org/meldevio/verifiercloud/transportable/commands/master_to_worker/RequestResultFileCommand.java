/*
 * Asks a worker for a result file of a given run, naming the file by its content hash. acceptAPI
 * forwards the sender, the run and the hash to WorkerAPI.requestResultFile.
 */
package org.meldevio.verifiercloud.transportable.commands.master_to_worker;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.hash.HashCode;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.worker.network.MasterAbstraction;
import org.meldevio.verifiercloud.worker.network.WorkerAPI;

@Immutable
public class RequestResultFileCommand implements MasterToWorkerCommand
{
  private static final long serialVersionUID = -8254523761929538770L;

  private final Run run;
  private final HashCode fileHash;

  public RequestResultFileCommand(Run pRun, HashCode pFileHash)
  {
    run = checkNotNull(pRun);
    fileHash = checkNotNull(pFileHash);
  }

  @Override
  public void acceptAPI(MasterAbstraction pSender, WorkerAPI pApi)
  {
    // This is the only MasterToWorkerCommand here that passes the sender on, which gives the
    // worker a handle on the master.
    pApi.requestResultFile(pSender, run, fileHash);
  }

}
