/*
 * A worker asks the master for a file by its content hash. acceptAPI calls
 * WorkerToMasterAPI.requestFile with the sending worker and that hash.
 */
package org.meldevio.verifiercloud.transportable.commands.worker_to_master;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.hash.HashCode;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.master.workerside.WorkerAbstraction;
import org.meldevio.verifiercloud.master.workerside.WorkerToMasterAPI;

@Immutable
public class RequestFileCommand implements WorkerToMasterCommand
{
  private static final long serialVersionUID = 1874392554734317361L;

  private final HashCode fileHash;

  public RequestFileCommand(HashCode fileHash)
  {
    // The parameter shadows the field, so "this." is needed to assign to the field rather than to
    // the argument.
    this.fileHash = checkNotNull(fileHash);
  }

  @Override
  public void acceptAPI(WorkerAbstraction pWorker, WorkerToMasterAPI pApi)
  {
    pApi.requestFile(pWorker, fileHash);
  }

}
