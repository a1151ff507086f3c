/*
 * Wraps the worker's socket to the master as a NetworkAbstraction, with master-to-worker commands
 * coming in and worker-to-master commands going out. The constructor registers an inner listener.
 * That listener passes each received command, together with this abstraction, to the shared
 * asynchronous handler, and tells every MasterEventListener when the connection closes.
 * startCommunication starts the base communication and then announces the worker with a
 * WorkerStartedCommand. If runtime information cannot be collected, the worker is stopped and
 * nothing is sent.
 */
package org.meldevio.verifiercloud.worker.network;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.net.Socket;
import java.util.List;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.application.ApplicationService;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.networking.interaction.AsyncIncomingCommandHandler;
import org.meldevio.verifiercloud.global.networking.interaction.ConnectionListener;
import org.meldevio.verifiercloud.global.networking.interaction.IncomingCommandHandler;
import org.meldevio.verifiercloud.global.networking.interaction.NetworkAbstraction;
import org.meldevio.verifiercloud.global.util.system.SystemEnvironmentException;
import org.meldevio.verifiercloud.transportable.commands.master_to_worker.MasterToWorkerCommand;
import org.meldevio.verifiercloud.transportable.commands.worker_to_master.WorkerStartedCommand;
import org.meldevio.verifiercloud.transportable.commands.worker_to_master.WorkerToMasterCommand;
import org.meldevio.verifiercloud.transportable.info.worker.ExecutorState;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerRuntimeInformation;
import org.meldevio.verifiercloud.transportable.info.worker.constant.HostInformation;
import org.meldevio.verifiercloud.worker.info.MasterStateUpdate;

/**
 * This class abstracts the connection a Worker has to the Master.
 * Receives the MasterToWorkerCommands, and sends the
 * WorkerToMasterCommands, according to specified logic.
 */
public class MasterAbstraction extends NetworkAbstraction<
        MasterToWorkerCommand,
        WorkerToMasterCommand,
        WorkerAPI> {

  private final ApplicationService worker;

  private final Logger logger;

  private final AsyncIncomingCommandHandler<WorkerAPI> incomingCommandHandler;

  private final MasterStateUpdate stateProvider;

  /**
   * A copy-on-write list, so iteration works on a snapshot; the constructor copies the given
   * listeners into it.
   */
  private final List<MasterEventListener> listeners = Lists.newCopyOnWriteArrayList();

  private final HostInformation hostInformation;

  private final Optional<String> workerId;

  public MasterAbstraction(Socket masterSocket,
                           IncomingCommandHandler<WorkerAPI> incQueue,
                           MasterStateUpdate stateProvider,
                           HostInformation hostInformation,
                           Optional<String> workerId,
                           Logger logger,
                           Thread.UncaughtExceptionHandler exceptionHandler,
                           List<MasterEventListener> listeners,
                           ApplicationService worker) {
    super(masterSocket, exceptionHandler, logger, MasterToWorkerCommand.class);
    // Registered in the constructor, before startCommunication, so received messages and closing
    // are observed from the start.
    this.addConnectionListener(new MasterConnectionListener());
    this.logger = checkNotNull(logger);
    this.worker = checkNotNull(worker);
    // The cast requires the handler to be an AsyncIncomingCommandHandler; any other implementation
    // throws ClassCastException here.
    this.incomingCommandHandler = (AsyncIncomingCommandHandler<WorkerAPI>) checkNotNull(incQueue);
    this.stateProvider = checkNotNull(stateProvider);
    this.workerId = checkNotNull(workerId);
    this.hostInformation = checkNotNull(hostInformation);
    this.listeners.addAll(listeners);
  }

  @Override
  public void startCommunication() {
    // The base communication is started first; the started command below can only be sent after
    // that.
    super.startCommunication();

    // Now the worker information can be sent via the socket.
    ExecutorState initialState = stateProvider.collectExecutorState();
    WorkerRuntimeInformation workerRuntimeInformation;
    try {
      workerRuntimeInformation = stateProvider.collectRuntimeInformation();
    } catch (SystemEnvironmentException e) {
      logger.logf(Level.SEVERE, e, "Exception: %s", e.getMessage());
      worker.stop();
      // Returns without sending the started command once the worker has been stopped.
      return;
    }
    WorkerToMasterCommand command = new WorkerStartedCommand(
            hostInformation, initialState, workerId, workerRuntimeInformation);
    sendCommand(command);
  }

  /**
   * This listens on the master connection.
   * If it receives a command, it will deliver the received command
   * to the custom server logic.
   * If the connection is closed, the registered listeners are notified.
   */
  private class MasterConnectionListener
          implements ConnectionListener<MasterToWorkerCommand> {

    @Override
    public void connectionClosed() {
      // Iteration is on the copy-on-write snapshot; the lock additionally serializes concurrent
      // close notifications.
      synchronized (listeners) {
        for (MasterEventListener listener : listeners) {
          listener.masterConnectionLost();
        }
      }
    }

    @Override
    public void messageReceived(MasterToWorkerCommand message) {
      // This abstraction is passed as the command's origin, so methods such as requestResultFile
      // can reply on the same connection.
      incomingCommandHandler.addCommand(MasterAbstraction.this, message);
    }
  }

  /**
   * Callback for the master connection closing; DefaultMasterConnection uses it to stop the
   * worker.
   */
  public interface MasterEventListener {

    void masterConnectionLost();

  }

}
