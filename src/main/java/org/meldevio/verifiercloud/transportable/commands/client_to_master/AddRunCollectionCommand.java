/*
 * Client command asking the master to take on a run collection. It carries the collection and a
 * detachable flag, and on dispatch hands both, with the sender and the inherited request ID, to
 * ClientToMasterAPI.addRunCollection.
 */
package org.meldevio.verifiercloud.transportable.commands.client_to_master;

import com.google.common.base.Preconditions;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.master.clientside.ClientToMasterAPI;
import org.meldevio.verifiercloud.master.clientside.client.ClientAbstraction;
import org.meldevio.verifiercloud.transportable.collections.RunCollection;

@Immutable
public class AddRunCollectionCommand extends ClientToMasterCommand {

  private static final long serialVersionUID = 1L;

  private final RunCollection runCollection;
  private final boolean detachable;

  public AddRunCollectionCommand(
      RunCollection runCollection,
      boolean detachable) {
    // A null collection is rejected here, so acceptAPI never forwards null.
    this.runCollection = Preconditions.checkNotNull(runCollection);
    this.detachable = detachable;
  }

  @Override
  public void acceptAPI(ClientAbstraction sender, ClientToMasterAPI api) {
    api.addRunCollection(sender, runCollection, detachable, getRequestId());
  }
}
