/*
 * Tells a worker that a file it asked for cannot be supplied. The file is identified only by its
 * content hash, which acceptAPI forwards to WorkerAPI.fileTransmissionError.
 */
package org.meldevio.verifiercloud.transportable.commands.master_to_worker;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.hash.HashCode;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.worker.network.MasterAbstraction;
import org.meldevio.verifiercloud.worker.network.WorkerAPI;

@Immutable
public final class FileNotAvailableCommand implements MasterToWorkerCommand
{
  private static final long serialVersionUID = 3635227430263728L;

  private final HashCode missingFileHash;

  public FileNotAvailableCommand(HashCode pMissingFileHash)
  {
    missingFileHash = checkNotNull(pMissingFileHash);
  }

  @Override
  public void acceptAPI(MasterAbstraction pSender, WorkerAPI pApi)
  {
    // The sender is not passed on, so the worker has only the hash to react to.
    pApi.fileTransmissionError(missingFileHash);
  }

}
