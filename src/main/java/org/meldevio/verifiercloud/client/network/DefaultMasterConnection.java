/*
 * Keeps the client's single connection to the master and turns each request into a command plus a
 * pending future. connect() asks the ConnectionBuilder for a socket, and the inner acceptor then
 * either wraps it in a MasterAbstraction or reports failure, completing the future that connect
 * returned. Each request method builds a ClientToMasterCommand, registers a future in
 * ActiveRequests under the command's request id, and sends the command; replies arriving elsewhere
 * complete that future. Authentication allows one request at a time and stores the granted level.
 * Losing the connection resets the authorization state, fails pending requests and logs the file
 * traffic counters.
 */
package org.meldevio.verifiercloud.client.network;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static org.meldevio.verifiercloud.client.network.ClientAuthorizationState.checkAuthorizationLevel;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.hash.HashCode;
import com.google.common.util.concurrent.CheckedFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.inject.Inject;

import java.lang.Thread.UncaughtExceptionHandler;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.meldevio.verifiercloud.client.network.exceptions.AuthenticationFailedException;
import org.meldevio.verifiercloud.client.network.exceptions.FileNotAvailableOnTheMaster;
import org.meldevio.verifiercloud.client.network.exceptions.InsufficientRightsException;
import org.meldevio.verifiercloud.client.network.exceptions.MasterSummaryNotRetrievableException;
import org.meldevio.verifiercloud.client.network.exceptions.RequestFailureException;
import org.meldevio.verifiercloud.client.network.exceptions.RequestFailureException.RequestFailureExceptionFactory;
import org.meldevio.verifiercloud.client.network.exceptions.RunCanceledException;
import org.meldevio.verifiercloud.client.network.exceptions.RunSubmissionFailureException;
import org.meldevio.verifiercloud.client.network.exceptions.RunSubmissionFailureException.RunSubmissionFailureExceptionFactory;
import org.meldevio.verifiercloud.client.network.results.ActiveRequests;
import org.meldevio.verifiercloud.client.network.results.ExceptionFactory;
import org.meldevio.verifiercloud.client.run_storage.ClientRunStorage;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.networking.establishing.connection_builder.ConnectionBuilder;
import org.meldevio.verifiercloud.global.networking.establishing.connection_builder.ConnectionBuilderListener;
import org.meldevio.verifiercloud.global.networking.interaction.AsyncIncomingCommandHandler;
import org.meldevio.verifiercloud.global.networking.interaction.IncomingCommandHandler;
import org.meldevio.verifiercloud.master.clientside.ClientAccessLevel;
import org.meldevio.verifiercloud.transportable.collections.RunCollection;
import org.meldevio.verifiercloud.transportable.collections.SchedulingPriority;
import org.meldevio.verifiercloud.transportable.commands.client_to_master.AddRunCollectionCommand;
import org.meldevio.verifiercloud.transportable.commands.client_to_master.AddWorkerCommand;
import org.meldevio.verifiercloud.transportable.commands.client_to_master.AuthenticationCommand;
import org.meldevio.verifiercloud.transportable.commands.client_to_master.ChangeRunCollectionPriorityCommand;
import org.meldevio.verifiercloud.transportable.commands.client_to_master.ClientToMasterCommand;
import org.meldevio.verifiercloud.transportable.commands.client_to_master.RemoveWorkerCommand;
import org.meldevio.verifiercloud.transportable.commands.client_to_master.RequestMasterSummaryCommand;
import org.meldevio.verifiercloud.transportable.commands.client_to_master.RequestResultFileCommand;
import org.meldevio.verifiercloud.transportable.commands.client_to_master.RequestRunResultAsZipCommand;
import org.meldevio.verifiercloud.transportable.commands.client_to_master.SendFileCommand;
import org.meldevio.verifiercloud.transportable.commands.client_to_master.StopMasterCommand;
import org.meldevio.verifiercloud.transportable.commands.client_to_master.StopRunCollectionCommand;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.info.master.MasterSummary;
import org.meldevio.verifiercloud.transportable.run.RunResult;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.workerstart.WorkerStartInformation;

/**
 * Default implementation for the client to connect to the master. see
 * {@link MasterConnection} for more information.
 * 
 */
public class DefaultMasterConnection implements MasterConnection, ConnectionEventHandler {

  /**
   * Failure message for the requests that return an already failed future when no socket has been
   * accepted yet.
   */
  private static final String NO_MASTER_CONNECTION_ESTABLISHED = "No master connection established.";

  private final Logger logger;

  private final ConnectionBuilder conBuilder;

  private final ConnectionEventHandler conEventHandler;

  /**
   * Runs incoming commands against the ClientAPI; connect starts it, disconnectAndDisable or a
   * failed connection stops it, and every MasterAbstraction built here receives it.
   */
  private final IncomingCommandHandler<ClientAPI> incQueue;

  private final UncaughtExceptionHandler uncaughtExceptionHandler;

  /**
   * Stores the RunResults submitted by this client.
   */
  private final ClientRunStorage clientRunStorage;

  /**
   * Pending requests keyed by request id; request methods register futures here, and
   * onConnectionLost passes a failure message to all of them.
   */
  private final ActiveRequests activeRequests;

  /**
   * The master to which a connection will be established.
   */
  private volatile Optional<MasterAbstraction> optionalMaster = Optional.absent();

  /**
   * Set to UNAUTHORIZED when a socket is accepted, replaced by a successful authentication reply,
   * and reset to DISCONNECTED on connection loss or a refused socket; volatile because callback
   * threads write it and getAuthorization reads it.
   */
  private volatile ClientAuthorizationState clientAuthorizationState = ClientAuthorizationState.DISCONNECTED;

  /**
   * True while an authentication reply is outstanding: authenticate sets it atomically and the
   * request callback clears it.
   */
  private final AtomicBoolean currentAuthenticationProgress = new AtomicBoolean();

  /**
   * Holds the future returned by the latest connect until the acceptor consumes it; each acceptor
   * callback clears it, so a second callback without a new connect fails its checkState.
   */
  private volatile Optional<SettableFuture<ClientAuthorizationState>> currentConnectionProgress = Optional.absent();

  /**
   * Starts true and is only ever set to false here, by disconnectAndDisable or onConnectionLost
   * when a master exists; afterwards isConnected stays false and newly accepted sockets are
   * refused.
   */
  private final AtomicBoolean active = new AtomicBoolean(true);

  /* Statistic output */

  /**
   * Can be used to print some statistics, for example about the traffic of this client.
   */
  private int receivedFiles = 0;

  /**
   * Sent counters grow in sendFile, received counters in the getResultFile success callback; all
   * four are logged when the connection is lost.
   */
  private MemoryUnit receivedFilesSize = MemoryUnit.zero();

  private int sentFiles = 0;

  private MemoryUnit sentFilesSize = MemoryUnit.zero();

  /**
   * Every dependency except api is null-checked; api goes straight into the incoming command
   * handler built here, which stays idle until connect starts it.
   */
  @Inject
  public DefaultMasterConnection(
      ConnectionBuilder connectionBuilder,
      ClientRunStorage clientRunStorage,
      ClientAPI api,
      Logger logger,
      ActiveRequests activeRequest,
      UncaughtExceptionHandler uncaughtExceptionHandler,
      ConnectionEventHandler conEventHandler) {
    this.logger = checkNotNull(logger);
    this.activeRequests = checkNotNull(activeRequest);
    this.conEventHandler = checkNotNull(conEventHandler);
    this.conBuilder = checkNotNull(connectionBuilder);
    this.uncaughtExceptionHandler = checkNotNull(uncaughtExceptionHandler);
    this.incQueue = new AsyncIncomingCommandHandler<>(api, uncaughtExceptionHandler, logger);
    this.clientRunStorage = checkNotNull(clientRunStorage);
  }

  /**
   * The returned future completes from ClientConnectionAcceptor: UNAUTHORIZED once a socket is
   * accepted, DISCONNECTED if connecting fails or this connection was disabled. Calling connect
   * again first replaces the stored future, so the earlier one is not completed by this class.
   */
  @Override
  public ListenableFuture<ClientAuthorizationState> connect() {
    SettableFuture<ClientAuthorizationState> connectionState = SettableFuture.create();
    // Stored before conBuilder.connect because the acceptor reads it as soon as connecting
    // finishes and throws through checkState if it is absent.
    this.currentConnectionProgress = Optional.of(connectionState);

    this.conBuilder.connect(new ClientConnectionAcceptor());
    this.incQueue.start();
    return connectionState;
  }

  @Override
  public void disconnectAndDisable() {
    // Without an accepted master the active flag stays true and only the incoming handler is
    // stopped below.
    if (this.optionalMaster.isPresent()) {
      this.active.set(false);
      this.optionalMaster.get().terminateCommunication();
    }
    this.incQueue.stop();
  }

  @Override
  public String getMasterHostName() {
    return this.conBuilder.getMasterHostName();
  }

  @Override
  public boolean isConnected() {
    // optionalMaster is never cleared, so after disconnection it is the active flag that turns
    // this false.
    return this.active.get() && this.optionalMaster.isPresent();
  }

  @Override
  public ClientAuthorizationState getAuthorization() {
    return this.clientAuthorizationState;
  }

  @Override
  public CheckedFuture<ClientAuthorizationState, AuthenticationFailedException> authenticate(
      final ClientAccessLevel desiredLevel,
      final String username) {
    checkNotNull(username);
    checkState(isConnected(), "Not connected to Master.");

    // obtain lock for authentication progress
    checkState(!currentAuthenticationProgress.getAndSet(true),
        "The previous authentication process is not yet finished.");

    ClientToMasterCommand command = new AuthenticationCommand(desiredLevel, username);

    // use ClientAccessLevel internally
    CheckedFuture<ClientAccessLevel, AuthenticationFailedException> requestFuture =
        this.activeRequests.createRequestFuture(ClientAccessLevel.class,
            new ExceptionFactory<AuthenticationFailedException>() {
              @Override
              public AuthenticationFailedException createException(String message) {
                return new AuthenticationFailedException(message);
              }
            },
            command.getRequestId());

    this.sendCommand(command);
    // Both branches clear the flag, so another authenticate call is possible once this request
    // ends either way.
    Futures.addCallback(requestFuture, new FutureCallback<ClientAccessLevel>() {

      @Override
      public void onSuccess(ClientAccessLevel result) {
        checkState(currentAuthenticationProgress.getAndSet(false),
            "There is no authentication process.");
        // The flag is cleared before the mapping runs, so an unmapped level throwing here still
        // leaves authentication unlocked. Example: a reply of UNAUTHENTICATED completes the
        // request normally but stores UNAUTHORIZED.
        clientAuthorizationState = new ClientAccessLevelToClientAuthorizationState().apply(result);
      }

      @Override
      public void onFailure(Throwable t) {
        // release lock for authentication progress
        checkState(currentAuthenticationProgress.getAndSet(false),
            "There is no authentication process.");
      }
    });
    // transform to public types
    return Futures.makeChecked(Futures.transform(requestFuture,
        new ClientAccessLevelToClientAuthorizationState()),
        new Function<Exception, AuthenticationFailedException>() {
          @Override
          public AuthenticationFailedException apply(Exception input) {
            if (input instanceof AuthenticationFailedException) {
              return (AuthenticationFailedException) input;
            } else {
              return new AuthenticationFailedException(input.getMessage());
            }
          }
        });
  }

  @Override
  public CheckedFuture<MasterSummary, MasterSummaryNotRetrievableException> getMasterSummary() {
    // Only checks that a socket was accepted, not the active flag.
    if (!optionalMaster.isPresent()) {
      return Futures.immediateFailedCheckedFuture(new MasterSummaryNotRetrievableException(
          NO_MASTER_CONNECTION_ESTABLISHED));
    }
    MasterAbstraction masterAbstraction = optionalMaster.get();
    ClientToMasterCommand command = new RequestMasterSummaryCommand();
    // Sent straight through the master rather than sendCommand, so the active check there is
    // skipped; the future is registered after sending.
    masterAbstraction.sendCommand(command);
    CheckedFuture<MasterSummary, MasterSummaryNotRetrievableException> requestFuture =
        this.activeRequests.createRequestFuture(MasterSummary.class,
            new ExceptionFactory<MasterSummaryNotRetrievableException>() {

              @Override
              public MasterSummaryNotRetrievableException createException(String message) {
                return new MasterSummaryNotRetrievableException(message);
              }

            },
            command.getRequestId());
    return requestFuture;
  }

  // TODO change visibility
  void sendCommand(ClientToMasterCommand clientToMasterCommand) {
    if (isConnected() && optionalMaster.isPresent()) {
      MasterAbstraction master = optionalMaster.get();
      master.sendCommand(clientToMasterCommand);
    }
  }

  @Override
  public List<CheckedFuture<RunResult, RunCanceledException>> sendRunCollection(
      RunCollection runCollection,
      boolean detachable) throws InsufficientRightsException {
    checkNotNull(runCollection);
    // checkAuthorizationLevel compares the stored state against USER and can throw the declared
    // InsufficientRightsException before anything is stored or sent.
    checkAuthorizationLevel(ClientAuthorizationState.USER, getAuthorization());

    // The per-run futures returned to the caller come from ClientRunStorage; the acknowledgement
    // future registered below is not returned.
    List<CheckedFuture<RunResult, RunCanceledException>> futureRunResults =
        clientRunStorage.addRunCollection(runCollection);

    ClientToMasterCommand command =
        new AddRunCollectionCommand(runCollection, detachable);
    activeRequests.createRequestFuture(Success.class,
        new RequestFailureExceptionFactory(), command.getRequestId());
    sendCommand(command);
    return futureRunResults;
  }

  /**
   * Always sends the collection as detachable and returns the master's acknowledgement instead of
   * per-run futures; no authorization level is checked here.
   */
  @Override
  public CheckedFuture<Success, RunSubmissionFailureException> submitRunCollection(
      RunCollection runCollection) {
    checkNotNull(runCollection);

    clientRunStorage.addRunCollection(runCollection);

    ClientToMasterCommand command = new AddRunCollectionCommand(runCollection, true);

    CheckedFuture<Success, RunSubmissionFailureException> resultFuture =
        activeRequests.createRequestFuture(Success.class,
            new RunSubmissionFailureExceptionFactory(), command.getRequestId());
    this.sendCommand(command);
    return resultFuture;
  }

  @Override
  public void sendFile(FileContent fileContent) throws InsufficientRightsException {
    checkNotNull(fileContent);

    // Counters grow before sending, so a file dropped by sendCommand is still counted; no request
    // future is registered, so there is no reply to wait for.
    this.sentFiles++;
    this.sentFilesSize = MemoryUnit.sum(this.sentFilesSize, fileContent.getFileSize());

    ClientToMasterCommand command = new SendFileCommand(fileContent);
    this.sendCommand(command);
  }

  @Override
  public CheckedFuture<Success, RequestFailureException> stopMaster() {
    // Like getMasterSummary, only an accepted socket is required here; if the connection was
    // disabled, sendCommand drops the command and the returned future is not completed here.
    if (!optionalMaster.isPresent()) {
      return Futures.immediateFailedCheckedFuture(new RequestFailureException(
          NO_MASTER_CONNECTION_ESTABLISHED));
    }
    ClientToMasterCommand command = new StopMasterCommand();
    CheckedFuture<Success, RequestFailureException> requestFuture =
        this.activeRequests.createRequestFuture(Success.class,
            new ExceptionFactory<RequestFailureException>() {
              @Override
              public RequestFailureException createException(String message) {
                return new RequestFailureException(message);
              }
            },
            command.getRequestId());
    this.sendCommand(command);
    return requestFuture;
  }

  /**
   * Resets the state before notifying the outer handler, so that handler already reads
   * DISCONNECTED, then fails pending requests so their callers are released.
   */
  @Override
  public void onConnectionLost() {
    // The active flag is only cleared when a master exists; without one isConnected is already
    // false.
    if (optionalMaster.isPresent()) {
      // disable client
      active.set(false);
    }
    this.clientAuthorizationState = ClientAuthorizationState.DISCONNECTED;
    conEventHandler.onConnectionLost();
    activeRequests.setFailureToAll("Connection to master closed.");
    this.logger.logf(Level.INFO, "Sent %d file(s) (%s).", this.sentFiles, this.sentFilesSize
        .toString());
    this.logger.logf(Level.INFO, "Received %d file(s) (%s).",
        this.receivedFiles, this.receivedFilesSize.toString());
  }

  /**
   * ConnectionBuilder callbacks; each one consumes the future stored by connect, and exactly one
   * of them is expected per connect call.
   */
  private class ClientConnectionAcceptor implements ConnectionBuilderListener {

    @Override
    public void acceptSocket(Socket socket) {
      checkState(currentConnectionProgress.isPresent());
      SettableFuture<ClientAuthorizationState> future = currentConnectionProgress.get();
      currentConnectionProgress = Optional.absent();

      // The flag may have been cleared by disconnectAndDisable or onConnectionLost while the
      // socket was being built.
      if (active.get()) {
        // Establish connection
        MasterAbstraction master =
        // TODO pass this or create new instance???
            new MasterAbstraction(socket, incQueue, DefaultMasterConnection.this,
                uncaughtExceptionHandler, logger);
        // Communication starts before the master is published, so isConnected turns true only once
        // the master is already running.
        master.startCommunication();
        optionalMaster = Optional.of(master);
        clientAuthorizationState = ClientAuthorizationState.UNAUTHORIZED;

        logger.logf(Level.INFO, "Connected to master on %s.", socket.getInetAddress()
            .getHostName());

        // Completed last, after the master and the state are set, so a caller reacting to it can
        // authenticate at once.
        future.set(ClientAuthorizationState.UNAUTHORIZED);
      } else {
        logger.logf(Level.WARNING, "Tried to connect disablet master connection.");
        // The new socket is not wrapped in a MasterAbstraction; this call stops the incoming
        // handler and terminates any earlier master.
        disconnectAndDisable();
        clientAuthorizationState = ClientAuthorizationState.DISCONNECTED;
        future.set(ClientAuthorizationState.DISCONNECTED);
      }
    }

    /**
     * Notifies conEventHandler directly rather than running onConnectionLost, so the authorization
     * state and pending requests are left as they are.
     */
    @Override
    public void connectionFailed(String host, int port, String message) {
      checkState(currentConnectionProgress.isPresent());
      logger.logf(Level.SEVERE, "Connection to master cannot be established: %s", message);
      // Disconnect
      incQueue.stop();
      conEventHandler.onConnectionLost();
      SettableFuture<ClientAuthorizationState> future = currentConnectionProgress.get();
      currentConnectionProgress = Optional.absent();
      future.set(ClientAuthorizationState.DISCONNECTED);
    }
  }

  @Override
  public CheckedFuture<FileContent, FileNotAvailableOnTheMaster> getResultFile(
      final HashCode fileHash) {
    // Throws instead of returning a failed future when not connected.
    checkState(isConnected());
    checkNotNull(fileHash);
    ClientToMasterCommand command = new RequestResultFileCommand(fileHash);
    CheckedFuture<FileContent, FileNotAvailableOnTheMaster> requestFuture =
        this.activeRequests.createRequestFuture(FileContent.class,
            new ExceptionFactory<FileNotAvailableOnTheMaster>() {
              @Override
              public FileNotAvailableOnTheMaster createException(String message) {
                // The failure carries the requested hash alongside the message.
                return new FileNotAvailableOnTheMaster(fileHash, message);
              }
            },
            command.getRequestId());

    // The callback is attached before sending; success adds the file's size to the received
    // totals, failure only logs a warning while the caller's future still holds the exception.
    Futures.addCallback(requestFuture, new FutureCallback<FileContent>() {

      @Override
      public synchronized void onSuccess(FileContent file) {
        receivedFiles++;
        receivedFilesSize = MemoryUnit.sum(receivedFilesSize, file.getFileSize());
      }

      @Override
      public void onFailure(Throwable t) {
        logger.logf(Level.WARNING, t, "Result file request failed: %s.", t.getMessage());
      }
    });
    this.sendCommand(command);
    return requestFuture;
  }

  @Override
  public CheckedFuture<Success, RequestFailureException> addWorker(WorkerStartInformation workerStartInformation) {
    // Only an accepted socket is required; after disabling, sendCommand drops the command and the
    // returned future is not completed here.
    if (!optionalMaster.isPresent()) {
      return Futures.immediateFailedCheckedFuture(new RequestFailureException(
          NO_MASTER_CONNECTION_ESTABLISHED));
    }
    ClientToMasterCommand command = new AddWorkerCommand(workerStartInformation);
    CheckedFuture<Success, RequestFailureException> requestFuture =
        this.activeRequests.createRequestFuture(Success.class,
            new RequestFailureExceptionFactory(), command.getRequestId());
    this.sendCommand(command);
    return requestFuture;
  }

  @Override
  public CheckedFuture<Success, RequestFailureException> removeWorker(String hostname) {
    // Throws IllegalStateException when not connected, and IllegalArgumentException for a null or
    // empty hostname, before any request is registered.
    checkState(isConnected());
    checkArgument(!Strings.isNullOrEmpty(hostname));

    ClientToMasterCommand command = new RemoveWorkerCommand(hostname);
    CheckedFuture<Success, RequestFailureException> requestFuture =
        this.activeRequests.createRequestFuture(Success.class,
            new RequestFailureExceptionFactory(), command.getRequestId());
    this.sendCommand(command);
    return requestFuture;
  }

  @Override
  public CheckedFuture<Success, RequestFailureException> changeRunCollectionPriority(String runCollectionId, SchedulingPriority priority) {
    // Only the id is validated; priority is passed to the command unchecked.
    checkState(isConnected());
    checkArgument(!Strings.isNullOrEmpty(runCollectionId));

    ChangeRunCollectionPriorityCommand command = new ChangeRunCollectionPriorityCommand(runCollectionId, priority);
    CheckedFuture<Success, RequestFailureException> requestFuture =
        this.activeRequests.createRequestFuture(Success.class,
            new RequestFailureExceptionFactory(), command.getRequestId());
    this.sendCommand(command);
    return requestFuture;
  }

  @Override
  public CheckedFuture<Success, RequestFailureException> stopRunCollection(String runCollectionId) {
    // A null or empty id fails checkArgument before a request is registered.
    checkState(isConnected());
    checkArgument(!Strings.isNullOrEmpty(runCollectionId));

    StopRunCollectionCommand command = new StopRunCollectionCommand(runCollectionId);
    CheckedFuture<Success, RequestFailureException> requestFuture =
        this.activeRequests.createRequestFuture(Success.class,
            new RequestFailureExceptionFactory(), command.getRequestId());
    this.sendCommand(command);
    return requestFuture;
  }

  @Override
  public CheckedFuture<FileContent, RequestFailureException> requestRunResultAsZip(String runId) {
    // The reply is expected as FileContent; a failure arrives as RequestFailureException.
    checkState(isConnected());
    checkArgument(!Strings.isNullOrEmpty(runId));

    RequestRunResultAsZipCommand command = new RequestRunResultAsZipCommand(runId);
    CheckedFuture<FileContent, RequestFailureException> requestFuture =
        this.activeRequests.createRequestFuture(FileContent.class,
            new RequestFailureExceptionFactory(), command.getRequestId());
    this.sendCommand(command);
    return requestFuture;
  }

  /**
   * {@link Function} which maps {@link ClientAccessLevel} to
   * {@link ClientAuthorizationState}.
   */
  private class ClientAccessLevelToClientAuthorizationState implements
      Function<ClientAccessLevel, ClientAuthorizationState> {

    /**
     * Levels other than the three listed throw RuntimeException; in the transformed chain of
     * authenticate that fails the caller's future, and in its success callback the lock flag has
     * already been released.
     */
    @Override
    public ClientAuthorizationState apply(ClientAccessLevel level) {
      ClientAuthorizationState state;
      switch (level) {
        case ADMIN:
          state = ClientAuthorizationState.ADMIN;
          logger.logf(Level.INFO, "Authenticated with ADMIN privileges.");
          break;
        case UNAUTHENTICATED:
          state = ClientAuthorizationState.UNAUTHORIZED;
          logger.logf(Level.INFO, "Authentication failed.");
          break;
        case USER:
          state = ClientAuthorizationState.USER;
          logger.logf(Level.INFO, "Authenticated with USER privileges.");
          break;
        default:
          throw new RuntimeException("unhandled enum case");
      }
      return state;
    }
  }
}
