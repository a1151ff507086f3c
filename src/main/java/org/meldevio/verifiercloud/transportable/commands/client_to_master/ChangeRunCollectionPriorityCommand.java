/*
 * Client command asking the master to change a run collection's scheduling priority. It names the
 * collection by an ID string rather than carrying the collection itself. On dispatch it forwards
 * ID, new priority, sender and request ID to ClientToMasterAPI.changeRunCollectionPriority.
 */
package org.meldevio.verifiercloud.transportable.commands.client_to_master;

import com.google.common.base.Preconditions;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.master.clientside.ClientToMasterAPI;
import org.meldevio.verifiercloud.master.clientside.client.ClientAbstraction;
import org.meldevio.verifiercloud.transportable.collections.SchedulingPriority;

@Immutable
public class ChangeRunCollectionPriorityCommand extends ClientToMasterCommand {

  private static final long serialVersionUID = -2145237170545228162L;
  private final SchedulingPriority priority;
  private final String runCollectionId;

  public ChangeRunCollectionPriorityCommand(String runCollectionId, SchedulingPriority priority) {
    // Neither the ID nor the priority may be null; an empty ID still passes.
    this.runCollectionId = Preconditions.checkNotNull(runCollectionId);
    this.priority = Preconditions.checkNotNull(priority);
  }

  @Override
  public void acceptAPI(ClientAbstraction sender, ClientToMasterAPI api) {
    api.changeRunCollectionPriority(sender, runCollectionId, priority, getRequestId());
  }

}
