/*
 * Listens on a TCP port and hands every accepted socket to a ConnectionAcceptor. startServer opens
 * a ServerSocket and starts a named thread running PortListener, which calls accept until the
 * socket is closed. stopServer closes that socket, which unblocks accept and ends the loop. The
 * public methods synchronize on the Server and share the serverSocket field. Once stopped,
 * isRunning reports false, so startServer may open a new socket. Exceptions escaping the listener
 * thread go to the supplied handler.
 */
package org.meldevio.verifiercloud.master.networking;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.Optional;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.networking.establishing.server.ConnectionAcceptor;
import org.meldevio.verifiercloud.global.networking.establishing.server.ServerInitializationException;

/**
 * A server listens on a port and accepts connections.
 */
public class Server {

  private final Logger logger;
  private final int port;
  /**
   * Absent until the first start. After a stop it still holds the closed socket, which is why
   * isRunning also checks the closed state.
   */
  private Optional<ServerSocket> serverSocket;
  private final ConnectionAcceptor socketReceiver;
  private final Thread.UncaughtExceptionHandler exceptionHandler;

  /**
   * Instantiates a new {@code Server}.
   *
   * @param port       the port number
   * @param accept     the {@link ConnectionAcceptor} which is called for new connections
   * @param exceptionHandler the handler for uncaught exceptions
   * @param logger     the logger
   */
  public Server(int port,
                final ConnectionAcceptor accept,
                Thread.UncaughtExceptionHandler exceptionHandler,
                Logger logger) {

    // Rejects 0 and negative numbers, so the operating system is never asked to pick the port.
    checkArgument(port > 0);

    this.port = port;
    this.socketReceiver = checkNotNull(accept);
    this.serverSocket = Optional.absent();
    this.exceptionHandler = checkNotNull(exceptionHandler);
    this.logger = checkNotNull(logger);
  }

  /**
   * Checks if the server is running.
   *
   * @return true if the server is running, false otherwise
   */
  public synchronized boolean isRunning() {
    // A present socket counts as running only while it is bound and not closed.
    return serverSocket.isPresent() && serverSocket.get().isBound() && !serverSocket.get().isClosed();
  }

  /**
   * Starts the server.
   */
  public synchronized void startServer() throws ServerInitializationException {
    // Starting a running server throws IllegalStateException instead of opening a second socket.
    checkState(!isRunning());

    try {
      final ServerSocket socket = new ServerSocket(port);
      serverSocket = Optional.of(socket);
    } catch (IOException e) {
      logger.logf(Level.SEVERE, "Cannot open socket on port %d: %s", port, e.getMessage());
      // The IOException is logged here, but only a fixed message is passed on to the caller.
      throw new ServerInitializationException("Port cannot be opened.");
    }

    // For this class and port 8080, the thread is named "Server-port-8080".
    Thread portListener = new Thread(new PortListener(serverSocket.get()),
                                     getClass().getSimpleName() + "-port-" + port);
    // A RuntimeException thrown by the acceptor ends the listener thread and is passed to this
    // handler.
    portListener.setUncaughtExceptionHandler(exceptionHandler);
    portListener.start();
    logger.logf(Level.FINE, "Opened socket on port %d.", port);
  }

  /**
   * Stops the server.
   */
  public synchronized void stopServer() {
    // Does nothing if the server was never started. Closing makes a blocked accept in the listener
    // thread throw SocketException.
    if (serverSocket.isPresent()) {
      try {
        serverSocket.get().close();
      } catch (IOException e) {
        logger.logf(Level.WARNING, e, "Error while closing the server Socket on port %d.", port);
      }
    }
  }

  private final class PortListener implements Runnable {

    private final ServerSocket serverSocket;

    public PortListener(ServerSocket serverSocket) {
      // Each listener keeps its own socket, so a socket opened by a later restart does not affect
      // this thread.
      checkArgument(!serverSocket.isClosed());
      this.serverSocket = serverSocket;
    }

    @Override
    public void run() {
      checkState(!serverSocket.isClosed());

      while (!serverSocket.isClosed()) { // socket is closed if the server gets stopped.
        final Socket clientSocket;
        try {
          clientSocket = serverSocket.accept();
        } catch (SocketException e) {
          // Raised when stopServer closes the socket during accept. Looping back lets the while
          // condition see the closed socket and exit.
          continue;
        } catch (IOException e) {
          logger.logf(Level.WARNING, "Cannot accept client connection.");
          // Any other I/O failure ends this thread without writing the stop message below.
          return;
        }

        logger.logf(Level.FINEST, "Accepted connection from %s on port %d.", clientSocket.getInetAddress(), port);
        // Runs on the listener thread, so no further connection is accepted until the acceptor
        // returns.
        socketReceiver.acceptSocket(clientSocket);
      }

      logger.logf(Level.INFO, "Server on port %d stopped. No more incoming connections are accepted.", port);
    }
  }
}
