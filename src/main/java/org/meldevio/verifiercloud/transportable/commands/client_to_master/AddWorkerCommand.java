/*
 * Client command requesting a new worker: it holds the worker start information and, on dispatch,
 * forwards it to ClientToMasterAPI.addWorker with the sending client and this command's request
 * ID.
 */
package org.meldevio.verifiercloud.transportable.commands.client_to_master;

import com.google.common.base.Preconditions;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.master.clientside.ClientToMasterAPI;
import org.meldevio.verifiercloud.master.clientside.client.ClientAbstraction;
import org.meldevio.verifiercloud.transportable.workerstart.WorkerStartInformation;

@Immutable
public class AddWorkerCommand extends ClientToMasterCommand {

  private static final long serialVersionUID = 8840920493714414444L;
  private final WorkerStartInformation workerStartInformation;

  public AddWorkerCommand(WorkerStartInformation workerStartInformation) {
    // Rejects null at construction, so the forwarded start information is never null.
    this.workerStartInformation = Preconditions.checkNotNull(workerStartInformation);
  }

  @Override
  public void acceptAPI(ClientAbstraction sender, ClientToMasterAPI api) {
    api.addWorker(sender, workerStartInformation, getRequestId());
  }

}
