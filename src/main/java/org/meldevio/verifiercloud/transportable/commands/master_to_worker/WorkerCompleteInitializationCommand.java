/*
 * A stateless, final command that makes the worker run WorkerAPI.completeInitialization when it
 * arrives.
 */
package org.meldevio.verifiercloud.transportable.commands.master_to_worker;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.worker.network.MasterAbstraction;
import org.meldevio.verifiercloud.worker.network.WorkerAPI;

@Immutable
public final class WorkerCompleteInitializationCommand implements MasterToWorkerCommand
{
  private static final long serialVersionUID = 856219199500093657L;

  @Override
  public void acceptAPI(MasterAbstraction pSender, WorkerAPI pApi)
  {
    // No arguments reach the worker; the command's type alone is the signal.
    pApi.completeInitialization();
  }

}
