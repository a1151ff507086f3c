/*
 * Ties one socket connection to the master to the client side, with MasterToClientCommand as the
 * inbound type and ClientToMasterCommand as the outbound type. Each command the master sends is
 * queued on the incoming command handler together with this abstraction as its source. A closed
 * connection is reported to the connection event handler, and authentication requests go out as
 * commands.
 */
package org.meldevio.verifiercloud.client.network;

import com.google.common.base.Preconditions;

import java.net.Socket;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.networking.interaction.ConnectionListener;
import org.meldevio.verifiercloud.global.networking.interaction.IncomingCommandHandler;
import org.meldevio.verifiercloud.global.networking.interaction.NetworkAbstraction;
import org.meldevio.verifiercloud.master.clientside.ClientAccessLevel;
import org.meldevio.verifiercloud.transportable.commands.client_to_master.AuthenticationCommand;
import org.meldevio.verifiercloud.transportable.commands.client_to_master.ClientToMasterCommand;
import org.meldevio.verifiercloud.transportable.commands.master_to_client.MasterToClientCommand;

public class MasterAbstraction extends NetworkAbstraction<
        MasterToClientCommand, ClientToMasterCommand, ClientAPI> {

  private final IncomingCommandHandler<ClientAPI> incomingCommandHandler;
  private final ConnectionEventHandler abstractionListener;

  public MasterAbstraction(Socket socketToMaster,
                           IncomingCommandHandler<ClientAPI> incQueue,
                           ConnectionEventHandler abstractionListener,
                           Thread.UncaughtExceptionHandler uncaughtExceptionHandler,
                           Logger logger) {
    super(socketToMaster, uncaughtExceptionHandler, logger, MasterToClientCommand.class);

    // A null handler fails here instead of at the first received message.
    this.incomingCommandHandler = Preconditions.checkNotNull(incQueue);
    // Stored without a null check, while connectionClosed calls it directly, so a non-null handler
    // is needed for close events to be reported.
    this.abstractionListener = abstractionListener;
    // Registered after both fields are set, so any callback reaching the listener finds them
    // assigned.
    addConnectionListener(new MasterConnectionListener());
  }

  void authenticate(ClientAccessLevel desiredLevel, String username) {
    // A null username fails before any command is sent; desiredLevel is passed on unchecked.
    Preconditions.checkNotNull(username);
    sendCommand(new AuthenticationCommand(desiredLevel, username));
  }


  /**
   * Bridges connection callbacks from NetworkAbstraction to the two handlers held by the outer
   * instance.
   */
  private class MasterConnectionListener implements ConnectionListener<MasterToClientCommand> {

    @Override
    public void connectionClosed() {
      abstractionListener.onConnectionLost();
    }

    @Override
    public void messageReceived(MasterToClientCommand message) {
      // Passing the outer instance lets the handler know which connection the command came from.
      incomingCommandHandler.addCommand(MasterAbstraction.this, message);
    }

  }

}
