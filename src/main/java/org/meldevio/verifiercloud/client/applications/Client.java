/*
 * Base client lifecycle: start asks the master connection to connect and waits up to one minute
 * for the resulting authorization state. An interruption, a failed connect or a timeout is logged
 * and becomes a stop, which disconnects and disables the connection. Subclasses supply the
 * reaction to a lost connection.
 */
package org.meldevio.verifiercloud.client.applications;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import org.meldevio.verifiercloud.client.network.ClientAuthorizationState;
import org.meldevio.verifiercloud.client.network.ConnectionEventHandler;
import org.meldevio.verifiercloud.client.network.MasterConnection;
import org.meldevio.verifiercloud.global.application.ApplicationService;
import org.meldevio.verifiercloud.global.logging.Logger;

public abstract class Client implements ConnectionEventHandler, ApplicationService {
  protected final Logger logger;
  protected final MasterConnection masterConnection;

  @Inject
  public Client(MasterConnection masterConnection, Logger logger) {
    this.masterConnection = Preconditions.checkNotNull(masterConnection);
    this.logger = Preconditions.checkNotNull(logger);
  }

  @Override
  public void start() {
    logger.logf(Level.INFO, "Starting client.");
    Future<ClientAuthorizationState> futureConnectionState = masterConnection.connect();
    try {
      // The returned state is discarded; only whether the future completes within the minute
      // matters. stop() below is virtual, so in a subclass such as BenchmarkClient the catch runs
      // the override.
      futureConnectionState.get(1, TimeUnit.MINUTES);
    } catch (InterruptedException | ExecutionException | TimeoutException e) {
      logger.logf(Level.SEVERE, e, "Connection error: %s", e.getMessage());
      stop();
    }
  }

  @Override
  public void stop() {
    logger.logf(Level.INFO, "Stopping client.");
    masterConnection.disconnectAndDisable();
  }

  @Override
  public abstract void onConnectionLost();
}
