/*
 * Exposes the web client's operations on top of a connection to the VerifierCloud master:
 * submitting a tool run, removing runs, fetching results, run states, tool archives and a summary
 * page. initialize() must run first; it initializes the run collection builder factory, schedules
 * a check each minute that reloads the web app once too many requests were counted, and starts a
 * timer that retries connecting and authenticating as USER every two minutes until it succeeds.
 * Most request methods first require the initialized flag and a live master connection, then
 * delegate to the validator, builder factory, master connection, program provider or the shared
 * RunStates cache. A connection loss after connecting has finished triggers a reload, and
 * cleanUp() stops the timer, the scheduler and the connection.
 */
package org.meldevio.verifiercloud.client.applications.webclient.api;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.CheckedFuture;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.IOException;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import javax.ws.rs.ServiceUnavailableException;
import javax.ws.rs.core.Response;

import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.meldevio.verifiercloud.client.applications.webclient.exception_handling.WebAppReloader;
import org.meldevio.verifiercloud.client.applications.webclient.git_handling.GitManager;
import org.meldevio.verifiercloud.client.applications.webclient.info.MasterInformationProvider;
import org.meldevio.verifiercloud.client.applications.webclient.model.ModelGenerator;
import org.meldevio.verifiercloud.client.applications.webclient.model.run_state.RunStates;
import org.meldevio.verifiercloud.client.applications.webclient.program_files.ProgramNotAvailableException;
import org.meldevio.verifiercloud.client.applications.webclient.program_files.ProgramProvider;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.StartRunInformation;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnRevision;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.validation.StartRunInformationValidator;
import org.meldevio.verifiercloud.client.network.ClientAuthorizationState;
import org.meldevio.verifiercloud.client.network.ConnectionEventHandler;
import org.meldevio.verifiercloud.client.network.MasterConnection;
import org.meldevio.verifiercloud.client.network.Success;
import org.meldevio.verifiercloud.client.network.exceptions.AuthenticationFailedException;
import org.meldevio.verifiercloud.client.network.exceptions.MasterSummaryNotRetrievableException;
import org.meldevio.verifiercloud.client.network.exceptions.RequestFailureException;
import org.meldevio.verifiercloud.client.network.exceptions.RunSubmissionFailureException;
import org.meldevio.verifiercloud.client.run_builders.RunCollectionBuilder;
import org.meldevio.verifiercloud.client.run_builders.RunCollectionCreationException;
import org.meldevio.verifiercloud.client.run_builders.web.WebRunCollectionBuilderFactory;
import org.meldevio.verifiercloud.global.application.ApplicationInitializationException;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageException;
import org.meldevio.verifiercloud.global.util.system.SystemInformationProvider;
import org.meldevio.verifiercloud.master.clientside.ClientAccessLevel;
import org.meldevio.verifiercloud.transportable.collections.RunCollection;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.Limitations;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

/**
 * Also registered for connection events, so the master connection can call onConnectionLost on
 * this instance.
 */
public class DefaultWebClientAPI implements WebClientAPI, ConnectionEventHandler {

  /** Timer period to connect to the master. */
  private static final TimeInterval CONNECTION_TO_MASTER_TIMER_PERIOD =
      TimeInterval.minutes(2);

  /** Timer period for the memory leak preventer. */
  private static final TimeInterval MEMORY_LEAK_PREVENTER_PERIOD =
      TimeInterval.minutes(1);

  /** Request threshold to reload the webclient. */
  private static final int REQUEST_COUNTER_RELOAD_THRESHOLD = 100000;

  /**
   * Set by initialize and cleared by cleanUp or a failed factory initialization; checkInitialized
   * reads it, and onConnectionLost ignores losses while it is false.
   */
  private final AtomicBoolean initialized = new AtomicBoolean(false);

  /**
   * True from the start of connect() until authentication as USER succeeds. While it is set, a
   * connection loss is left to the retrying timer instead of causing a reload.
   */
  private final AtomicBoolean connecting = new AtomicBoolean(false);

  /**
   * Counts startTool and getTool calls; the memory leak preventer compares it with the threshold
   * and resets it to 0 only after a reload returns normally.
   */
  private final AtomicInteger requestCounter = new AtomicInteger();

  /**
   * Runs the memory leak preventer on its own thread; cleanUp shuts it down.
   */
  private final ScheduledExecutorService memoryLeakPreventer =
      Executors.newSingleThreadScheduledExecutor();

  private final Logger logger;

  private final ModelGenerator modelGenerator;

  private final MasterInformationProvider masterInformationProvider;

  private final MasterConnection masterConnection;

  private final GitManager gitManager;

  private final WebAppReloader webAppReloader;

  private final WebRunCollectionBuilderFactory runCollectionBuilderFactory;

  private final StartRunInformationValidator validator;

  private final ProgramProvider programProvider;

  private final String userName;

  private final ImmutableMap<String, Limitations> preDefinedLimitations;

  private final Optional<URI> basePath;

  private final RunStates runStates;

  /**
   * Volatile because the timer thread writes it while cleanUp reads it on another thread; the task
   * stores itself on each run, so it stays absent until the first run.
   */
  private volatile Optional<ConnectToMasterTimerTask> connectTask = Optional.absent();

  @Inject
  public DefaultWebClientAPI(final Logger logger,
      final ModelGenerator modelGenerator,
      final MasterInformationProvider masterInformationProvider,
      final SystemInformationProvider systemInformationProvider,
      final MasterConnection masterConnection,
      final WebAppReloader webAppReloader,
      final GitManager gitManager,
      final StartRunInformationValidator validator,
      final WebRunCollectionBuilderFactory runCollectionBuilderFactory,
      final ProgramProvider programProvider,
      final RunStates runStatesCache,
      final @Named("preDefinedLimitations") ImmutableMap<String, Limitations> preDefinedLimitations,
      final @Named("url") Optional<URI> basePath,
      final @Named("username") Optional<String> userName) {

    this.logger = checkNotNull(logger);
    this.modelGenerator = checkNotNull(modelGenerator);
    this.masterInformationProvider = checkNotNull(masterInformationProvider);
    this.masterConnection = checkNotNull(masterConnection);
    this.gitManager = checkNotNull(gitManager);
    this.webAppReloader = checkNotNull(webAppReloader);
    this.validator = checkNotNull(validator);
    this.runCollectionBuilderFactory = checkNotNull(runCollectionBuilderFactory);
    this.programProvider = checkNotNull(programProvider);
    this.runStates = checkNotNull(runStatesCache);
    this.preDefinedLimitations = checkNotNull(preDefinedLimitations);
    this.basePath = checkNotNull(basePath);

    // An explicitly configured username wins; otherwise the name reported by the system
    // information provider is used for authenticating with the master.
    if (userName.isPresent()) {
      this.userName = userName.get();
    } else {
      this.userName = systemInformationProvider.getUsername();
    }
  }

  public void initialize() throws ApplicationInitializationException {
    // getAndSet makes a second call fail with IllegalStateException. The flag is set before any
    // step below and cleared again if the builder factory fails to initialize.
    Preconditions.checkState(!initialized.getAndSet(true));

    logger.logf(Level.FINE, "Initilizing %s.",
        DefaultWebClientAPI.class.getSimpleName());

    try {
      runCollectionBuilderFactory.initialize();
    } catch (IOException | GitAPIException | PermanentStorageException e) {
      logger.logf(Level.SEVERE, e, "Cannot initialize WebClientAPI: %s",
          e.getMessage());
      initialized.set(false);
      throw new ApplicationInitializationException(e);
    }

    // First check runs immediately, then every 60 seconds, since one minute converted to seconds
    // is 60.
    memoryLeakPreventer.scheduleAtFixedRate(new MemoryLeakPreventerRunnable(),
        0, MEMORY_LEAK_PREVENTER_PERIOD.toSeconds(),
        TimeUnit.SECONDS);

    // Runs last, after the factory and the scheduler are ready; it requires that the master
    // connection is not already connected.
    connect();
  }

  /**
   * Fails with IllegalStateException when called before initialize or a second time. The timer is
   * stopped first so no new connection attempt starts, and initialized is cleared before
   * disconnecting, so any onConnectionLost that arrives afterwards skips the reload.
   */
  public void cleanUp() throws IOException {
    checkInitialized();
    logger.logf(Level.INFO, "Stopping webclient instance.");
    if (connectTask.isPresent()) {
      connectTask.get().stop();
    }
    initialized.set(false);
    memoryLeakPreventer.shutdown();
    runCollectionBuilderFactory.cleanUp();
    masterConnection.disconnectAndDisable();
    logger.close();
  }

  public RunStates getRunStates() {
    return runStates;
  }

  @Override
  public void onConnectionLost() {
    // While connecting is still set, the connect timer keeps retrying on its own, so a loss during
    // connection setup does not cause a reload.
    if (initialized.get() && !connecting.get()) {
      masterConnection.disconnectAndDisable();
      logger.logf(Level.WARNING, "Connection to master is closed.");
      logger.logf(Level.INFO, "Reloading web client.");
      try {
        webAppReloader.reload();
      } catch (ApplicationInitializationException e) {
        logger.logf(Level.SEVERE, e, "Cannot reload web client: %s",
            e.getMessage());
      }
    }
  }

  @Override
  public Logger getLogger() {
    checkInitialized();
    return logger;
  }

  @Override
  public ModelGenerator getModelGenerator() {
    checkInitialized();
    return modelGenerator;
  }

  /**
   * Fetches new revisions.
   */
  @Override
  public void updateRepository() {
    gitManager.fetchNewRevisions();
  }

  /**
   * @return The pre defined run model limitations.
   */
  @Override
  public ImmutableMap<String, Limitations> getPreDefinedLimitations() {
    return preDefinedLimitations;
  }

  /**
   * @return The configured base path (without api suffix).
   */
  @Override
  public Optional<URI> getConfiguredBasePath() {
    return basePath;
  }

  @Override
  public UUID startTool(final StartRunInformation startRunInformation)
      throws RunSubmissionFailureException,
      RunCollectionCreationException, RefNotFoundException {
    checkInitialized();
    checkMasterConnection();

    // Incremented after the state checks but before validation, so a request that fails validation
    // still counts towards the reload threshold.
    requestCounter.incrementAndGet();

    logger.logf(Level.FINE, "Validating execution parameters %s.",
        startRunInformation);
    validator.validate(startRunInformation);

    final RunCollectionBuilder<RefNotFoundException> builder =
        this.runCollectionBuilderFactory.createWebRunCollectionBuilder(
            startRunInformation);

    // An empty collection fails here with IndexOutOfBoundsException before the size check; a
    // collection with more than one run fails that check with IllegalStateException after the run
    // was logged.
    final RunCollection runCollection = builder.createRunCollection();
    final Run run = runCollection.getRuns().get(0);

    logger.logf(Level.FINE, "Submitting %s.", run);
    Preconditions.checkState(runCollection.getRuns().size() == 1);
    final CheckedFuture<Success, RunSubmissionFailureException> success =
        masterConnection.submitRunCollection(runCollection);
    // Blocks until the master answers and throws RunSubmissionFailureException on refusal, so the
    // run is registered below only after a successful submission.
    success.checkedGet();

    // The run's unique secure id is parsed as the public run id; a string not in UUID form makes
    // fromString throw IllegalArgumentException.
    final UUID runId = UUID.fromString(run.getUniqueSecureId());

    // Maps the run id to its collection id, which removeRun needs to stop the collection on the
    // master.
    this.runStates.addKnownRun(runId, runCollection.getId());

    return runId;
  }

  @Override
  public void removeRun(final UUID runId)
      throws RequestFailureException, MasterSummaryNotRetrievableException {
    // Three cases: a known run is stopped on the master when still PENDING or PROCESSING and then
    // forgotten, a run only in the finished set is just forgotten, and any other id is rejected.
    final String runCollectionID = runStates.getKnownRuns().get(runId);

    if (runCollectionID != null) {
      final RunState runState = runStates.getRunState(runId);
      if (runState.equals(RunState.PROCESSING)
          || runState.equals(RunState.PENDING)) {
        // Blocks on the stop request; if it throws, removeKnownRun is not reached and the run
        // stays known.
        masterConnection.stopRunCollection(runCollectionID).checkedGet();
      }
      runStates.removeKnownRun(runId);
    } else {
      if (runStates.getKnownFinishedRuns().contains(runId)) {
        runStates.removeKnownRun(runId);
      } else {
        throw new RequestFailureException("No run with id " + runId
            + " is known.");
      }
    }
  }

  @Override
  public FileContent getResult(final UUID runId)
      throws TimeoutException, RequestFailureException {
    checkInitialized();
    checkMasterConnection();

    final CheckedFuture<FileContent, RequestFailureException> resultFuture =
        masterConnection.requestRunResultAsZip(runId.toString());

    // Waits at most 60 seconds for the archive, then throws TimeoutException.
    return resultFuture.checkedGet(60, TimeUnit.SECONDS);
  }

  @Override
  public RunState getRunState(final UUID id)
      throws MasterSummaryNotRetrievableException {
    checkInitialized();
    checkMasterConnection();

    // The state is answered from the shared RunStates cache.
    return runStates.getRunState(id);
  }

  @Override
  public FileContent getTool(final SvnRevision revision)
      throws RefNotFoundException, ProgramNotAvailableException {
    // Counted before the checks, so calls rejected for missing initialization or connection also
    // count.
    requestCounter.incrementAndGet();

    checkInitialized();
    checkMasterConnection();

    return programProvider.getProgramAsZip(revision);
  }

  /**
   * Get summary information of the VerifierCloud as a HTML string.
   *
   * @return An HTML document as a string containing a result summary.
   */
  @Override
  public String getVcloudInfo()
      throws MasterSummaryNotRetrievableException {
    checkInitialized();

    checkMasterConnection();

    return masterInformationProvider.getMasterInfoAsHtml();
  }

  private void checkMasterConnection() {
    if (!masterConnection.isConnected()) {
      // JAX-RS turns this exception into an HTTP 503 response whose body carries the message
      // below.
      throw new ServiceUnavailableException(Response
          .status(Response.Status.SERVICE_UNAVAILABLE)
          .entity("The VerifierCloud is not online.").build());
    }
  }

  private void checkInitialized() {
    Preconditions.checkState(initialized.get());
  }

  private void connect() {
    // The getAndSet below lets only one timer exist while a connection attempt is in progress; a
    // second call during that time only passes the precondition check.
    Preconditions.checkState(!this.masterConnection.isConnected());

    if (!connecting.getAndSet(true)) {
      // The timer owns its own thread; the task cancels it through stop() once authentication
      // succeeds or cleanUp runs.
      final Timer timer = new Timer("Master connection timer.");
      // First attempt runs at once, then every 120000 milliseconds (two minutes).
      timer.scheduleAtFixedRate(new ConnectToMasterTimerTask(timer), 0,
          CONNECTION_TO_MASTER_TIMER_PERIOD.toMilliseconds());
    }
  }

  /**
   * Reloads the webclient after a certain number of requests.
   */
  private class MemoryLeakPreventerRunnable implements Runnable {

    @Override
    public void run() {
      // Strictly greater: 100000 requests do not trigger a reload, 100001 do.
      final int currentRequestCount = requestCounter.get();
      if (currentRequestCount > REQUEST_COUNTER_RELOAD_THRESHOLD) {
        logger.logf(Level.INFO,
            "Reloading webclient after %s memory relevant requests.",
            currentRequestCount);
        try {
          // Passes this instance to the reloader, unlike the no-argument reload used after a
          // connection loss.
          webAppReloader.reload(DefaultWebClientAPI.this);
          // Reset only after a successful reload, so a failed reload is retried on the next
          // one-minute check while the count stays above the threshold.
          requestCounter.set(0);
        } catch (ApplicationInitializationException e) {
          logger.logf(Level.SEVERE, e, "Cannot reload web client: %s",
              e.getMessage());
        }
      }
    }
  }

  /**
   * Each run tries to connect and then authenticate; it leaves connecting set on any failure so
   * the next timer period tries again.
   */
  private final class ConnectToMasterTimerTask extends TimerTask {

    private final Timer timer;

    public ConnectToMasterTimerTask(final Timer timer) {
      this.timer = checkNotNull(timer);
    }

    /**
     * Cancelling the timer ends all further runs of this task; clearing connectTask lets cleanUp
     * see that nothing is left to stop.
     */
    public void stop() {
      timer.cancel();
      connectTask = Optional.absent();
    }

    @Override
    public void run() {
      // Stored on every run so cleanUp can reach the task and cancel its timer.
      connectTask = Optional.of(this);
      Preconditions.checkState(!masterConnection.isConnected());

      final ClientAuthorizationState state;
      try {
        // Blocks the timer thread until the connect attempt completes; on failure it only logs and
        // returns, leaving the retry to the next period.
        state = masterConnection.connect().get();
      } catch (InterruptedException | ExecutionException e) {
        logger.logf(Level.WARNING, e, "Can not connect to the master: %s",
            e.getMessage());
        return;
      }

      // Any state other than DISCONNECTED counts as connected. connecting is cleared once
      // authentication as USER succeeds, so a later loss triggers a reload.
      if (!state.equals(ClientAuthorizationState.DISCONNECTED)) {
        authenticateAsUser();
      }
    }

    /**
     * Only a USER result ends the connection phase; a failed authentication or any other returned
     * state disconnects the master connection and leaves connecting set, so the timer keeps
     * retrying.
     */
    private void authenticateAsUser() {
      final CheckedFuture<ClientAuthorizationState, AuthenticationFailedException> authStateFuture =
          masterConnection.authenticate(ClientAccessLevel.USER, userName);
      final ClientAuthorizationState authState;
      try {
        authState = authStateFuture.checkedGet();
      } catch (AuthenticationFailedException e) {
        logger.logf(Level.SEVERE, "Can not authanticate as %s",
            ClientAccessLevel.USER);
        masterConnection.disconnectAndDisable();
        return;
      }

      if (authState.equals(ClientAuthorizationState.USER)) {
        connecting.set(false);
        stop();
      } else {
        masterConnection.disconnectAndDisable();
      }
    }
  }
}
