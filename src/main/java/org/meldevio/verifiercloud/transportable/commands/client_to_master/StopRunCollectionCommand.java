/*
 * Client command asking the master to stop a run collection named by its ID string, forwarding
 * sender, ID and request ID to ClientToMasterAPI.stopRunCollection.
 */
package org.meldevio.verifiercloud.transportable.commands.client_to_master;

import com.google.common.base.Preconditions;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.master.clientside.ClientToMasterAPI;
import org.meldevio.verifiercloud.master.clientside.client.ClientAbstraction;

@Immutable
public class StopRunCollectionCommand extends ClientToMasterCommand {


  private static final long serialVersionUID = 1L;
  private final String runCollectionId;

  public StopRunCollectionCommand(String runCollectionId) {
    // Only null is rejected; an empty ID is not checked here.
    this.runCollectionId = Preconditions.checkNotNull(runCollectionId);
  }

  @Override
  public void acceptAPI(ClientAbstraction sender, ClientToMasterAPI api) {
    api.stopRunCollection(sender, runCollectionId, getRequestId());
  }
}
