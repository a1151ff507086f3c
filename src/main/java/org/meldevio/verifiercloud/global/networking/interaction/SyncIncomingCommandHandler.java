/*
 * Applies each command straight to the API object on the thread that calls addCommand, with no
 * queue in between. The active flag gates addCommand: start must turn it on first, and stop turns
 * it off; both fail with IllegalStateException when called out of that order.
 */
package org.meldevio.verifiercloud.global.networking.interaction;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static java.util.logging.Level.ALL;

import java.util.concurrent.atomic.AtomicBoolean;

import org.meldevio.verifiercloud.global.logging.Logger;

/**
 * This class will apply received {@link Command} objects to an API object,
 * which has methods which fulfill the implementation of the {@code Command}.
 */
public class SyncIncomingCommandHandler<ConcreteAPI extends API> implements IncomingCommandHandler<ConcreteAPI> {

  /**
   * Starts false, so commands are refused until start runs.
   */
  private final AtomicBoolean actvie = new AtomicBoolean(false);

  private final ConcreteAPI api;

  private final Logger logger;

  public SyncIncomingCommandHandler(ConcreteAPI pApi, Logger pLogger) {
    api = checkNotNull(pApi);
    logger = checkNotNull(pLogger);
  }

  @Override public void start() {
    checkState(!actvie.getAndSet(true));
  }

  @Override public <A extends NetworkAbstraction<?, ?, ConcreteAPI>> boolean addCommand(A sender,
      Command<A, ? super ConcreteAPI> cmd) {
    if(actvie.get()) {
      logger.logf(ALL, "IncomingCommandHandler applies %s to %s.", cmd, api.getClass().getSimpleName());
      // Runs synchronously, so an exception from the command reaches the caller of addCommand.
      cmd.acceptAPI(sender, api);
      return true;
    } else {
      // An inactive handler drops the command; false lets the sender notice.
      return false;
    }
  }

  @Override public void stop() {
    // A second stop, or a stop before start, throws IllegalStateException.
    checkState(actvie.getAndSet(false));
  }
}
