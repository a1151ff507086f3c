/*
 * Client command that uploads file content to the master. On dispatch it calls
 * ClientToMasterAPI.sendFile with the sender and the content only, so the inherited request ID
 * does not reach the API.
 */
package org.meldevio.verifiercloud.transportable.commands.client_to_master;

import com.google.common.base.Preconditions;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.master.clientside.ClientToMasterAPI;
import org.meldevio.verifiercloud.master.clientside.client.ClientAbstraction;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;

@Immutable
public class SendFileCommand extends ClientToMasterCommand {

  private static final long serialVersionUID = -3727085076621462L;
  private final FileContent fileContent;

  public SendFileCommand(FileContent fileContent) {
    // Null content fails at construction with NullPointerException.
    this.fileContent = Preconditions.checkNotNull(fileContent);
  }

  @Override
  public void acceptAPI(ClientAbstraction sender, ClientToMasterAPI api) {
    api.sendFile(sender, fileContent);
  }

}
