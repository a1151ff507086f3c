/*
 * Base for the client-to-master commands. Each instance draws a random UUID at construction, and
 * subclasses forward it as the request ID when they dispatch themselves to ClientToMasterAPI.
 */
package org.meldevio.verifiercloud.transportable.commands.client_to_master;

import java.util.UUID;

import org.meldevio.verifiercloud.global.networking.interaction.Command;
import org.meldevio.verifiercloud.master.clientside.ClientToMasterAPI;
import org.meldevio.verifiercloud.master.clientside.client.ClientAbstraction;

public abstract class ClientToMasterCommand implements Command<ClientAbstraction, ClientToMasterAPI> {

  private static final long serialVersionUID = 1L;

  private final UUID requestId;

  public ClientToMasterCommand() {
    // A fresh ID per instance, so two otherwise identical commands carry different request IDs.
    requestId = UUID.randomUUID();
  }

  public UUID getRequestId() {
    return requestId;
  }

}
