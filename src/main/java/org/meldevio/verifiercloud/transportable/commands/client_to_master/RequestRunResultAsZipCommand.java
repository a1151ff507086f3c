/*
 * Client command asking the master for one run's result as a zip, identified by a run ID string
 * passed with sender and request ID to ClientToMasterAPI.requestRunResultAsZip.
 */
package org.meldevio.verifiercloud.transportable.commands.client_to_master;

import com.google.common.base.Preconditions;

import org.meldevio.verifiercloud.master.clientside.ClientToMasterAPI;
import org.meldevio.verifiercloud.master.clientside.client.ClientAbstraction;

public class RequestRunResultAsZipCommand extends ClientToMasterCommand {

  private static final long serialVersionUID = 1L;
  private final String runId;

  public RequestRunResultAsZipCommand(String runId) {
    // Only null is rejected; an empty ID passes through.
    this.runId = Preconditions.checkNotNull(runId);
  }

  @Override
  public void acceptAPI(ClientAbstraction sender, ClientToMasterAPI api) {
    api.requestRunResultAsZip(sender, runId, getRequestId());
  }
}
