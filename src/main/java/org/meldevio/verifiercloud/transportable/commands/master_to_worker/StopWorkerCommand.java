/*
 * A stateless command whose acceptAPI calls WorkerAPI.stop on the receiving worker, ignoring the
 * master handle.
 */
package org.meldevio.verifiercloud.transportable.commands.master_to_worker;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.worker.network.MasterAbstraction;
import org.meldevio.verifiercloud.worker.network.WorkerAPI;

@Immutable
public class StopWorkerCommand implements MasterToWorkerCommand
{
  private static final long serialVersionUID = -7745755957276459337L;

  /**
   * It relies on the default constructor, so every instance is equivalent.
   */
  @Override
  public void acceptAPI(MasterAbstraction abstraction, WorkerAPI api)
  {
    api.stop();
  }

}
