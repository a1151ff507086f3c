/*
 * Manages the worker's single link to the master. connectToMaster creates an acceptor, hands it to
 * the connection builder, starts the asynchronous incoming-command queue and returns the
 * acceptor's future. When the builder delivers a socket, the acceptor wraps it in a
 * MasterAbstraction that shares the same queue, stores it and starts communication. Every send
 * method then requires that abstraction to be present. completeInitialization resolves the future
 * with true and drops the acceptor. stopConnection shuts down the queue, the builder and the
 * abstraction, and resolves a still-pending registration with false.
 */
package org.meldevio.verifiercloud.worker.network;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.hash.HashCode;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.application.ApplicationService;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.networking.establishing.connection_builder.ConnectionBuilder;
import org.meldevio.verifiercloud.global.networking.establishing.connection_builder.ConnectionBuilderListener;
import org.meldevio.verifiercloud.global.networking.interaction.AsyncIncomingCommandHandler;
import org.meldevio.verifiercloud.global.networking.interaction.IncomingCommandHandler;
import org.meldevio.verifiercloud.global.util.system.SystemEnvironmentException;
import org.meldevio.verifiercloud.global.util.system.SystemInformationProvider;
import org.meldevio.verifiercloud.transportable.commands.worker_to_master.RejectRunCommand;
import org.meldevio.verifiercloud.transportable.commands.worker_to_master.ReportWorkerCrash;
import org.meldevio.verifiercloud.transportable.commands.worker_to_master.RequestFileCommand;
import org.meldevio.verifiercloud.transportable.commands.worker_to_master.RunResultCommand;
import org.meldevio.verifiercloud.transportable.commands.worker_to_master.WorkerStateUpdateCommand;
import org.meldevio.verifiercloud.transportable.commands.worker_to_master.WorkerToMasterCommand;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.info.worker.ExecutorState;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerRuntimeInformation;
import org.meldevio.verifiercloud.transportable.info.worker.constant.HostInformation;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.RunResult;
import org.meldevio.verifiercloud.worker.info.MasterStateUpdate;

public class DefaultMasterConnection implements MasterConnection {

  private final Logger logger;

  private final ApplicationService worker;

  private final Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

  private final ConnectionBuilder conBuilder;

  /**
   * Created here and later handed to the MasterAbstraction, which pushes received master commands
   * into it; the queue dispatches them to the WorkerAPI.
   */
  private final IncomingCommandHandler<WorkerAPI> incQueue;

  private final MasterStateUpdate stateProvider;

  private final SystemInformationProvider systemInformationProvider;

  /**
   * Forwarded unchanged into the WorkerStartedCommand that the MasterAbstraction sends once
   * communication begins.
   */
  private final Optional<String> workerId;

  /**
   * Absent until acceptSocket succeeds; checkConnectionState and sendCommandToMaster throw
   * IllegalStateException while it is absent.
   */
  private Optional<MasterAbstraction> masterAbstraction;

  /**
   * Present from connectToMaster until completeInitialization; while present, the master
   * registration is still pending.
   */
  private Optional<WorkerConnectionAcceptor> workerConnectionAcceptor;

  @Inject
  public DefaultMasterConnection(MasterStateUpdate stateProvider,
                                 ApplicationService worker,
                                 ConnectionBuilder conBuilder,
                                 WorkerAPI api,
                                 @Named("worker-id") Optional<String> workerId,
                                 Logger logger,
                                 SystemInformationProvider systemInformationProvider,
                                 Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
    this.stateProvider = checkNotNull(stateProvider);
    this.worker = checkNotNull(worker);
    this.conBuilder = checkNotNull(conBuilder);
    this.systemInformationProvider = systemInformationProvider;
    this.workerId = checkNotNull(workerId);
    this.logger = checkNotNull(logger);
    this.uncaughtExceptionHandler = checkNotNull(uncaughtExceptionHandler);
    // Commands taken from this queue invoke methods on api; the queue does not run until
    // connectToMaster calls start.
    this.incQueue = new AsyncIncomingCommandHandler<>(api, uncaughtExceptionHandler, logger);
    this.masterAbstraction = Optional.absent();
    this.workerConnectionAcceptor = Optional.absent();
  }

  @Override
  public ListenableFuture<Boolean> connectToMaster() {
    WorkerConnectionAcceptor acceptor = new WorkerConnectionAcceptor();
    // Stored before conBuilder.connect, so the field is already set when the builder reports back
    // through this acceptor.
    this.workerConnectionAcceptor = Optional.of(acceptor);
    conBuilder.connect(acceptor);
    this.incQueue.start();
    // The future becomes true when completeInitialization runs and false when connectionFailed is
    // called.
    return acceptor.getFutureConnectionStatus();
  }

  @Override
  public void stopConnection() {
    // The queue and the builder are stopped first, so no further commands are dispatched and no
    // new socket is delivered while the master link is torn down.
    incQueue.stop();
    conBuilder.stop();

    if (masterAbstraction.isPresent()) {
      masterAbstraction.get().terminateCommunication();
    }

    // if worker registration is still pending
    if (workerConnectionAcceptor.isPresent()) {
      // Resolves the pending future with false so callers of connectToMaster are not left waiting;
      // after completeInitialization the acceptor is absent and this step is skipped.
      workerConnectionAcceptor.get().connectionFailed(
              conBuilder.getMasterHostName(), conBuilder.getMasterPort(), "Master connection is stopped.");
    }

  }

  @Override
  public void sendStateUpdate(ExecutorState executorState, WorkerRuntimeInformation workerRuntimeInformation) {
    // Fails with a message before any command object is built if no master socket has been
    // accepted yet.
    checkConnectionState();

    WorkerToMasterCommand command = new WorkerStateUpdateCommand(
            checkNotNull(executorState), checkNotNull(workerRuntimeInformation));
    masterAbstraction.get().sendCommand(command);
  }

  /**
   * Throws IllegalStateException with a readable message; callers run it before they build their
   * command.
   */
  private void checkConnectionState() throws IllegalStateException {
    checkState(masterAbstraction.isPresent(), "There is no Master to send the message to.");
  }

  @Override
  public void sendRunResults(Run run, RunResult runResult) {
    checkNotNull(run);
    checkNotNull(runResult);
    checkConnectionState();
    WorkerToMasterCommand resultCommand = new RunResultCommand(run, runResult);
    sendCommandToMaster(resultCommand);
  }

  @Override
  public void rejectRun(Run run, String message, boolean error) {
    checkNotNull(run);
    checkNotNull(message);
    checkConnectionState();
    WorkerToMasterCommand rejectRunCmd = new RejectRunCommand(run, message, error);
    sendCommandToMaster(rejectRunCmd);
  }

  @Override
  public void requestFile(HashCode fileHash) {
    checkConnectionState();
    checkNotNull(fileHash);
    WorkerToMasterCommand command = new RequestFileCommand(fileHash);
    sendCommandToMaster(command);
  }

  @Override
  public void reportWorkerCrash(FileContent crashReport) {
    // There is no explicit connection check here, but sendCommandToMaster still throws
    // IllegalStateException if no master is attached.
    WorkerToMasterCommand command = new ReportWorkerCrash(crashReport);
    sendCommandToMaster(command);
  }

  @Override
  public void completeInitialization() {
    // A second call fails here, because the first call clears workerConnectionAcceptor.
    checkState(workerConnectionAcceptor.isPresent());
    workerConnectionAcceptor.get().setInitializationCompleted();
  }

  private void sendCommandToMaster(WorkerToMasterCommand cmd) {
    // Same guard as checkConnectionState, but without a message.
    checkState(masterAbstraction.isPresent());
    masterAbstraction.get().sendCommand(cmd);
  }

  /**
   * Any loss of the master connection stops the whole worker application.
   */
  private class ConcreteMasterEventListener implements MasterAbstraction.MasterEventListener {

    @Override
    public void masterConnectionLost() {
      logger.logf(Level.FINE, "Connection lost.");
      worker.stop();
    }

  }

  /**
   * Connects the connection builder's callbacks to the future returned by connectToMaster, and
   * builds the MasterAbstraction once a socket arrives.
   */
  private class WorkerConnectionAcceptor implements ConnectionBuilderListener {

    private final SettableFuture<Boolean> successOfConnection = SettableFuture.create();

    ListenableFuture<Boolean> getFutureConnectionStatus() {
      return successOfConnection;
    }

    @Override
    public void acceptSocket(Socket socket) {
      // Only one master connection is allowed; a second delivered socket throws
      // IllegalStateException.
      checkState(!masterAbstraction.isPresent());

      List<MasterAbstraction.MasterEventListener> listeners = Lists.newLinkedList();
      listeners.add(new ConcreteMasterEventListener());

      HostInformation hostInformation;
      try {
        hostInformation = systemInformationProvider.getHostInformation();
      } catch (SystemEnvironmentException e) {
        logger.logf(Level.SEVERE, e, "Failure to create %s: %s",
                MasterAbstraction.class.getCanonicalName(), e.getMessage());
        this.connectionFailed(socket.getInetAddress().getHostName(), socket.getPort(), e.getMessage());
        try {
          // A failure to close is only logged at FINE, because the worker is being stopped anyway.
          socket.close();
        } catch (IOException closeException) {
          logger.logf(Level.FINE, closeException, "Cannot close socket: %s", closeException.getMessage());
        }
        worker.stop();
        return;
      }

      MasterAbstraction masterAbstraction = new MasterAbstraction(
              checkNotNull(socket), incQueue, stateProvider, hostInformation, workerId,
              logger, uncaughtExceptionHandler, listeners, worker
      );
      // Stored before startCommunication, so the send methods already find a master once traffic
      // on the socket begins.
      DefaultMasterConnection.this.masterAbstraction = Optional.of(masterAbstraction);
      masterAbstraction.startCommunication();
    }

    public void setInitializationCompleted() {
      // SettableFuture ignores any later set, so a later connectionFailed call cannot turn this
      // result into false.
      successOfConnection.set(true);

      // no longer interested in incoming connections
      workerConnectionAcceptor = Optional.absent();
    }

    @Override
    public void connectionFailed(String host, int port, String message) {
      logger.logf(Level.SEVERE, "Cannot connect to %s:%s. %s", host, port, message);
      // Only sets the future to false; stopping the worker is left to the caller, as
      // acceptSocket's failure path shows.
      successOfConnection.set(false);
    }

  }
}
