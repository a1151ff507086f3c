/*
 * Client command asking the master to remove a worker identified by host name, forwarding sender,
 * host name and request ID to ClientToMasterAPI.removeWorker.
 */
package org.meldevio.verifiercloud.transportable.commands.client_to_master;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.master.clientside.ClientToMasterAPI;
import org.meldevio.verifiercloud.master.clientside.client.ClientAbstraction;

@Immutable
public class RemoveWorkerCommand extends ClientToMasterCommand {

  private static final long serialVersionUID = -3626022813920904702L;

  private final String hostname;

  public RemoveWorkerCommand(String hostname) {
    // Null and "" both fail with IllegalArgumentException rather than NullPointerException, while
    // a blank name such as " " still passes.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(hostname), "Hostname must not be null or empty.");
    this.hostname = hostname;
  }

  @Override
  public void acceptAPI(ClientAbstraction sender, ClientToMasterAPI api) {
    api.removeWorker(sender, hostname, getRequestId());
  }
}
