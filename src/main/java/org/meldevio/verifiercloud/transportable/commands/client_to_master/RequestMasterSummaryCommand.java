/*
 * Parameterless client command asking the master for a summary; acceptAPI calls
 * ClientToMasterAPI.requestMasterSummary with only the sender and the inherited request ID.
 */
package org.meldevio.verifiercloud.transportable.commands.client_to_master;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.master.clientside.ClientToMasterAPI;
import org.meldevio.verifiercloud.master.clientside.client.ClientAbstraction;

@Immutable
public class RequestMasterSummaryCommand extends ClientToMasterCommand {

  private static final long serialVersionUID = 7098134095916744146L;

  /**
   * Nothing to set, yet the superclass constructor still assigns the request ID.
   */
  public RequestMasterSummaryCommand() {
  }

  @Override
  public void acceptAPI(ClientAbstraction sender, ClientToMasterAPI api) {
    api.requestMasterSummary(sender, getRequestId());
  }

}
