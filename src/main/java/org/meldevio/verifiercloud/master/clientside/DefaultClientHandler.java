/*
 * Runs the master's client side. A Server on the port named "client-to-master-port" hands each
 * accepted socket to an inner acceptor, which wraps it in a ClientAbstraction with a sequential id
 * and adds it to a synchronized list. All clients share one asynchronous command handler that is
 * built around the injected ClientToMasterAPI. A connection-lost listener on each client removes
 * it from the list, and getNumberOfClients reports the list's size. Starting brings up the command
 * handler before the server; stopping reverses that order and then notifies the remaining clients.
 */
package org.meldevio.verifiercloud.master.clientside;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.Socket;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.networking.establishing.server.ConnectionAcceptor;
import org.meldevio.verifiercloud.global.networking.establishing.server.ServerInitializationException;
import org.meldevio.verifiercloud.global.networking.interaction.AsyncIncomingCommandHandler;
import org.meldevio.verifiercloud.global.networking.interaction.IncomingCommandHandler;
import org.meldevio.verifiercloud.master.clientside.client.ClientAbstraction;
import org.meldevio.verifiercloud.master.clientside.client.ConnectionLostListener;
import org.meldevio.verifiercloud.master.clientside.user.AuthorizationService;
import org.meldevio.verifiercloud.master.files.ConcurrentMasterFileStorage;
import org.meldevio.verifiercloud.master.networking.Server;

public class DefaultClientHandler implements ClientHandler {

  /**
   * The acceptor adds to this list and the connection-lost listener removes from it, so each call
   * is synchronized; iteration goes through a copy instead.
   */
  private final List<ClientAbstraction> connectedClients = Collections.synchronizedList(
      new LinkedList<ClientAbstraction>());
  private final Logger logger;
  private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
  private ConcurrentMasterFileStorage fileStorage;

  private final Server clientServer;
  private final IncomingCommandHandler<ClientToMasterAPI> incQueue;
  /**
   * Ids start at 0 and grow by one per accepted socket, so the first client gets "0" and the
   * second "1".
   */
  private final AtomicInteger idCounter = new AtomicInteger(0);
  private final AuthorizationService authorizationModule;

  @Inject
  public DefaultClientHandler(ClientToMasterAPI api,
                              @Named("client-to-master-port") Integer clientToMasterPort,
                              ConcurrentMasterFileStorage fileStorage,
                              Thread.UncaughtExceptionHandler uncaughtExceptionHandler,
                              Logger logger) {
    clientServer = new Server(clientToMasterPort, new ClientConnectionAcceptor(), uncaughtExceptionHandler, logger);
    authorizationModule = new AuthorizationService(logger);
    incQueue = new AsyncIncomingCommandHandler<>(api, uncaughtExceptionHandler, logger);

    this.fileStorage = Preconditions.checkNotNull(fileStorage);

    this.uncaughtExceptionHandler = Preconditions.checkNotNull(uncaughtExceptionHandler);
    this.logger = Preconditions.checkNotNull(logger);
  }

  @Override
  public void startClientHandling() throws ServerInitializationException {
    // The command handler starts before the server, so any client accepted right away already has
    // a running handler to send its commands to.
    incQueue.start();
    clientServer.startServer();
  }

  @Override
  public void stopClientHandling() {
    // The server stops first so no new clients join while shutdown proceeds; only then is the
    // command handler stopped and the clients informed.
    clientServer.stopServer();
    incQueue.stop();

    // Loops over a snapshot, so removals from connectedClients during the loop do not disturb it.
    List<ClientAbstraction> clients = ImmutableList.copyOf(connectedClients);
    for (ClientAbstraction client : clients) {
      client.informAboutMasterShutdown();
      client.terminateCommunication();
    }
  }

  @Override
  public int getNumberOfClients() {
    return connectedClients.size();
  }

  private class ClientConnectionAcceptor implements ConnectionAcceptor {
    @Override
    public void acceptSocket(Socket socket) {
      String clientId = String.valueOf(idCounter.getAndIncrement());
      ClientAbstraction newClient = new ClientAbstraction(socket, incQueue, clientId, authorizationModule, fileStorage, uncaughtExceptionHandler, logger);
      newClient.registerConnectionLostListener(new ClientConnectionLostListener());
      newClient.startCommunication();
      connectedClients.add(newClient);
      logger.logf(Level.FINE, "%s connected.", newClient);
    }
  }

  private class ClientConnectionLostListener implements ConnectionLostListener {
    @Override
    public void connectionLost(ClientAbstraction client) {
      // remove returns false for a client that is not in the list; that case is logged as SEVERE
      // instead of as a normal disconnect.
      if (connectedClients.remove(client))
        logger.logf(Level.FINE, "%s disconnected.", client);
      else
        logger.logf(Level.SEVERE, "Lost connection to unknown client %s.", client);
    }
  }
}
