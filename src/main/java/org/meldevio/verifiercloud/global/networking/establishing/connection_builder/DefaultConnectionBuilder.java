package org.meldevio.verifiercloud.global.networking.establishing.connection_builder;

import static com.google.common.base.Preconditions.checkArgument;
import static java.util.logging.Level.WARNING;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import org.meldevio.verifiercloud.global.logging.Logger;

/**
 * This is a builder for connections between nodes in a network.
 * It acts as client, trying to connect to a server until the connection is established.
 */
public class DefaultConnectionBuilder implements ConnectionBuilder {

  private final String host;
  private final int port;
  private final Logger logger;

  private volatile Optional<Thread> connectThread               = Optional.absent();
  private volatile boolean                      stopped             = false;

  private static final int MAX_NUMBER_OF_RETRIES          = 3;

  private static final int SLEEP_TIME_MILLISECONDS        = 1000;  // The time between retries for establishing a connection.

  @Inject
  public DefaultConnectionBuilder(@Named("connectionBuilderHost") String pHost,
                                  @Named("connectionBuilderPort") Integer pPort,
                                  Logger pLogger) {
    checkArgument(!Strings.isNullOrEmpty(pHost), "Host must not be empty.");
    checkArgument(!(pHost.contains(" ")), "Host must not contain whitespace: '%s'", pHost);

    host = pHost;

    checkArgument(pPort > 0);
    port = pPort;

    logger = pLogger;
  }

  /**
   * Start a thread in the background that tries to connect this host and the host specified by host/port.
   * The caller will be notified when the connection was etablished.
   */
  @Override
  public void connect(ConnectionBuilderListener acceptor) {
    Thread thread = new Thread(new ConnectToHost(acceptor),
        getClass().getSimpleName() + "-" + host + "-" + "-Thread");

    connectThread = Optional.of(thread);

    thread.start();
  }

  private final class ConnectToHost implements Runnable {

		private final ConnectionBuilderListener acceptor;

		public ConnectToHost(ConnectionBuilderListener pAcceptor) {
			acceptor = pAcceptor;
		}

		@Override
		public void run() {
			Optional<Socket> connectionToServerSocket = Optional.absent();

			int numberOfConnectionAttempts = 0;

			while (numberOfConnectionAttempts < MAX_NUMBER_OF_RETRIES && !(connectionToServerSocket.isPresent())) {

				try {
					Socket socket = new Socket(host, port);
					connectionToServerSocket = Optional.of(socket);
				} catch (UnknownHostException e) {
					connectionFailed("Cannot find server with address " + host + ". Hostname unknown:" + e.getMessage());

					// there is no sense in trying again with a different host, we can finish here
					return;
				} catch (IOException e) {
					logger.logf(WARNING, "Connecting to master failed: %s", e.getMessage());
				}

				// if no connection is established, retry after a short pause
				if (!(connectionToServerSocket.isPresent())) {
					try {
						Thread.sleep(SLEEP_TIME_MILLISECONDS);
						numberOfConnectionAttempts++;
					} catch (InterruptedException e) { /* this is no good idea */
						break;
					}
				}

			}

			if (connectionToServerSocket.isPresent() && !stopped) {

				acceptor.acceptSocket(connectionToServerSocket.get());

			} else if (stopped) {
				if (connectionToServerSocket.isPresent()) {
					try {
						connectionToServerSocket.get().close();
					} catch (IOException e) {
						logger.logf(WARNING, "Closing connection to master failed: %s", e.getMessage());
					}
				}
				connectionFailed("Stopping connection task.");

			} else {
				connectionFailed("Connection to " + host + ":" + port + " cannot be established.");
			}
		}

		/**
		 * Notify the listeners that the connection attempt failed.
		 * @param errorMessage An error message explaining the problem.
		 */
		private void connectionFailed(String errorMessage) {
			acceptor.connectionFailed(host, port, errorMessage);
		}
	}

  /**
   * Request that the receiver thread stops as soon as possible.
   */
  @Override
  public void stop() {
    stopped = true;

    if(connectThread.isPresent()) {
      connectThread.get().interrupt();
    }

  }

@Override
  public String getMasterHostName() {
    return host;
  }

  @Override
  public int getMasterPort() {
    return port;
  }
}
