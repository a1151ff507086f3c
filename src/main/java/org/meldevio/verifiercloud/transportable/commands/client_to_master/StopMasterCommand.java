/*
 * Parameterless client command asking the master to stop, passing just the sender and the
 * inherited request ID to ClientToMasterAPI.stopMaster.
 */
package org.meldevio.verifiercloud.transportable.commands.client_to_master;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.master.clientside.ClientToMasterAPI;
import org.meldevio.verifiercloud.master.clientside.client.ClientAbstraction;

@Immutable
public class StopMasterCommand extends ClientToMasterCommand {

  private static final long serialVersionUID = 8730244569518219674L;

  /**
   * The request ID still comes from the superclass constructor.
   */
  public StopMasterCommand() {
  }

  @Override
  public void acceptAPI(ClientAbstraction sender, ClientToMasterAPI api) {
    api.stopMaster(sender, getRequestId());
  }
}
