/*
 * Carries no data. On arrival, acceptAPI just calls WorkerAPI.requestState, asking the worker for
 * its state.
 */
package org.meldevio.verifiercloud.transportable.commands.master_to_worker;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.worker.network.MasterAbstraction;
import org.meldevio.verifiercloud.worker.network.WorkerAPI;

@Immutable
public class RequestWorkerStateCommand implements MasterToWorkerCommand
{
  private static final long serialVersionUID = -4216296505078336791L;

  /**
   * The explicit constructor is empty, so every instance is interchangeable.
   */
  public RequestWorkerStateCommand()
  {
  }

  @Override
  public void acceptAPI(MasterAbstraction pSender, WorkerAPI pApi)
  {
    pApi.requestState();
  }

}
