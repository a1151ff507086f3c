/*
 * Client command that requests a file from the master by its content hash, forwarding the sender,
 * hash and request ID to ClientToMasterAPI.requestFile.
 */
package org.meldevio.verifiercloud.transportable.commands.client_to_master;

import com.google.common.base.Preconditions;
import com.google.common.hash.HashCode;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.master.clientside.ClientToMasterAPI;
import org.meldevio.verifiercloud.master.clientside.client.ClientAbstraction;

@Immutable
public class RequestResultFileCommand extends ClientToMasterCommand {


  private static final long serialVersionUID = -2140066020902838954L;
  private final HashCode fileHash;

  public RequestResultFileCommand(HashCode fileHash) {
    // A null hash fails when the command is created rather than when the master handles it.
    this.fileHash = Preconditions.checkNotNull(fileHash);
  }

  @Override
  public void acceptAPI(ClientAbstraction sender, ClientToMasterAPI api) {
    api.requestFile(sender, fileHash, getRequestId());
  }
}
