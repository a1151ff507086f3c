/*
 * Runs one benchmark session end to end. After the base start connects, it initializes file
 * storage and authenticates as a user. It then reads and validates the description from stdin on a
 * pooled thread with a two-minute limit, builds a run collection, sends it to the master and hands
 * the result futures to an OutputHandler. Each failure carries an exit code and ends in
 * stop(code), which shuts down and exits the JVM. The stopped flag makes shutdown run once and
 * lets start skip its work when the connection attempt already stopped the client.
 */
package org.meldevio.verifiercloud.client.applications.benchmarking;

import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.CheckedFuture;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.meldevio.verifiercloud.client.applications.Client;
import org.meldevio.verifiercloud.client.files.ClientFileStorage;
import org.meldevio.verifiercloud.client.network.ClientAuthorizationState;
import org.meldevio.verifiercloud.client.network.MasterConnection;
import org.meldevio.verifiercloud.client.network.exceptions.InsufficientRightsException;
import org.meldevio.verifiercloud.client.network.exceptions.RunCanceledException;
import org.meldevio.verifiercloud.client.run_builders.BenchmarkRunCollectionBuilder;
import org.meldevio.verifiercloud.client.run_builders.RunCollectionCreationException;
import org.meldevio.verifiercloud.client.run_builders.VisiblePathFilter;
import org.meldevio.verifiercloud.client.run_storage.ClientRunStorage;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageException;
import org.meldevio.verifiercloud.global.util.system.SystemInformationProvider;
import org.meldevio.verifiercloud.master.clientside.ClientAccessLevel;
import org.meldevio.verifiercloud.transportable.collections.RunCollection;
import org.meldevio.verifiercloud.transportable.run.RunResult;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

/**
 * Client that reads a benchmark description from stdin, sends the resulting runs to the master and
 * writes their output.
 */
public class BenchmarkClient extends Client {

  /**
   * Converted to seconds in readInput, so the stdin read may take at most 120 seconds.
   */
  private static final TimeInterval MAXIMUM_INPUT_READ_TIME = TimeInterval.minutes(2);
  /**
   * The string is a backslash followed by t, which matches a tab character when used as a regular
   * expression.
   */
  public static final String DELIMITER = "\\t";
  /** If this file already exists we append _ until the file does not exist. */
  private static final String WORKER_OUTPUT_FILE = "cloudBenchmarkOutput.txt";
  private final SystemInformationProvider sysInfoProvider;
  private final ClientFileStorage fileStorage;

  private final ClientRunStorage clientRunStorage;
  private final Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
  private final boolean printNewFiles;
  private final ExecutorService executor;

  /**
   * Holds the pending stdin read only while readInput waits on it, so stop() can cancel a blocked
   * read; it is absent otherwise.
   */
  private Optional<Future<Input>> inputReader = Optional.absent();
  /**
   * Set once by stop(); start and onConnectionLost read it to avoid repeating the shutdown or
   * exiting twice.
   */
  private final AtomicBoolean stopped = new AtomicBoolean(false);

  @Inject
  public BenchmarkClient(
      final MasterConnection masterConnection,
      final ClientRunStorage clientRunStorage,
      final ClientFileStorage fileStorage,
      final SystemInformationProvider sysInfoProvider,
      Thread.UncaughtExceptionHandler uncaughtExceptionHandler,
      @Named("print-new-files") boolean printNewFiles,
      Logger logger)
      throws IOException {
    super(masterConnection, logger);
    this.clientRunStorage = clientRunStorage;
    this.fileStorage = fileStorage;
    this.sysInfoProvider = sysInfoProvider;
    this.uncaughtExceptionHandler = uncaughtExceptionHandler;
    this.printNewFiles = printNewFiles;


    // Daemon threads named from the runtime class, e.g. BenchmarkClient-pool-1, so they cannot
    // keep the JVM alive. The pool has one thread per available processor (eight on eight cores)
    // and is shared with the OutputHandler.
    ThreadFactoryBuilder tb =
        new ThreadFactoryBuilder()
            .setNameFormat(getClass().getSimpleName() + "-pool-%d")
            .setUncaughtExceptionHandler(uncaughtExceptionHandler)
            .setDaemon(true);
    int availableProcessors = Runtime.getRuntime().availableProcessors();
    executor = Executors.newFixedThreadPool(availableProcessors, tb.build());
  }

  /**
   * Parsing runs on a pool thread so the caller can bound the wait. Interrupt or timeout map to
   * INPUT_TIMEOUT_EXCEEDED; a parser exception maps to ANY_OTHER_FAILURE carrying the parser's
   * cause; a cancellation, as done by stop(), also maps to ANY_OTHER_FAILURE.
   */
  private Input readInput() throws BenchmarkingClientException {
    Future<Input> inputFuture =
        executor.submit(new InputParser(new InputStreamReader(System.in, Charsets.UTF_8)));
    inputReader = Optional.of(inputFuture);
    try {
      Input input = inputFuture.get(MAXIMUM_INPUT_READ_TIME.toSeconds(), TimeUnit.SECONDS);

      return input;
    } catch (InterruptedException | TimeoutException e) {
      throw new BenchmarkingClientException(
          "Failed to read input: " + e.getMessage(), BenchmarkClientExitCodes.INPUT_TIMEOUT_EXCEEDED);
    } catch (ExecutionException e) {
      throw new BenchmarkingClientException(
          "Failed to read input.", e.getCause(), BenchmarkClientExitCodes.ANY_OTHER_FAILURE);
    } catch (CancellationException e) {
      throw new BenchmarkingClientException(
          "Cancelled reading input.", e, BenchmarkClientExitCodes.ANY_OTHER_FAILURE);
    } finally {
      // Cleared on every exit path, so a later stop() does not cancel a future that already
      // finished or was given up on.
      inputReader = Optional.absent();
    }
  }

  @Override
  public void start() {
    // A failed connection makes super.start() call the overridden stop(), which sets stopped; the
    // check below then skips the whole session.
    super.start();
    Thread.currentThread().setUncaughtExceptionHandler(uncaughtExceptionHandler);

    if (!stopped.get()) {
      try {
        // Storage is initialized before the run collection is built, because the builder reads the
        // benchmark files through it.
        fileStorage.initialize();
      } catch (PermanentStorageException | IOException e) {
        logger.logf(Level.WARNING, "Can not initialize the file storage: %s", e.getMessage());
        stop(BenchmarkClientExitCodes.FILE_STORAGE_INITIALIZATION_FAILURE);
        return;
      }

      try {
        // Authentication comes before reading stdin, so a client that is disconnected or
        // unauthorized exits with its own code without consuming the input.
        authenticate();
        Input input = readInput();
        input.validateInput();
        logger.logf(Level.FINE, "Finished input reading.");
        // The output file name is chosen before the runs are built because the builder receives it
        // and records the run-to-output-file mapping.
        Path workerOutputFile = getUnambiguousWorkerOutputFile(input);
        RunCollectionResult runCollectionResult = createAndSendRunCollection(input, workerOutputFile);
        OutputHandler outputHandler =
            new OutputHandler(
                printNewFiles,
                    masterConnection,
                executor,
                logger,
                workerOutputFile,
                input.getBenchmarkResultDirectory());
        outputHandler.createAndWriteOutput(runCollectionResult);
      } catch (BenchmarkingClientException e) {
        logger.logf(Level.WARNING, "Benchmark execution failed: %s", e.getMessage());
        stop(e.getExitCode());
        return;
      }

      // On success the pool first gets up to ten seconds to finish its tasks. The plain stop()
      // that follows then interrupts anything still running but does not call System.exit.
      executor.shutdown();
      try {
        executor.awaitTermination(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        // we do not want to handle the interrupt.
      }
      stop();
    }
  }

  private RunCollectionResult createAndSendRunCollection(Input input, Path workerOutputFile) throws BenchmarkingClientException {
    BenchmarkRunCollectionBuilder runCollectionBuilder =
        new BenchmarkRunCollectionBuilder(
            fileStorage,
            input,
            new VisiblePathFilter(),
            workerOutputFile,
            logger);
    RunCollection benchmarkRunCollection;
    try {
      benchmarkRunCollection = runCollectionBuilder.createRunCollection();
    } catch (RunCollectionCreationException e) {
      throw new BenchmarkingClientException(
          "Can not create run collection: " + e.getMessage(), e, BenchmarkClientExitCodes.ANY_OTHER_FAILURE);
    }

    logger.logf(Level.INFO, "Send run collection.");
    List<CheckedFuture<RunResult, RunCanceledException>> runResults =
        sendRunCollections(benchmarkRunCollection);

    RunCollectionResult runCollectionResult =
        new RunCollectionResult(runCollectionBuilder.getRunToOutputFileNameMap(), runResults);
    return runCollectionResult;
  }

  /**
   * Appends underscores until no file exists: if cloudBenchmarkOutput.txt and
   * cloudBenchmarkOutput.txt_ both exist, the result is cloudBenchmarkOutput.txt__. The name is
   * returned relative to the transfer base directory, and existence is checked only at this
   * moment.
   */
  private static Path getUnambiguousWorkerOutputFile(Input input) {
    Path workerOutputFile = input.getTransferFilesBaseDirectory().resolve(WORKER_OUTPUT_FILE);
    while (Files.exists(workerOutputFile)) {
      workerOutputFile =
          input
              .getTransferFilesBaseDirectory()
              .resolve(workerOutputFile.getFileName() + "_");
    }
    return input.getTransferFilesBaseDirectory().relativize(workerOutputFile);
  }

  private List<CheckedFuture<RunResult, RunCanceledException>> sendRunCollections(
      RunCollection benchRunCollection) throws BenchmarkingClientException {
    List<CheckedFuture<RunResult, RunCanceledException>> runResults = Lists.newArrayList();
    try {
      runResults.addAll(masterConnection.sendRunCollection(benchRunCollection, false));
    } catch (InsufficientRightsException e) {
      throw new BenchmarkingClientException("Insufficient rights to perform action: " + e.getMessage(), BenchmarkClientExitCodes.RIGHTS_EXCEPTION);
    }

    return runResults;
  }

  /**
   * Fails fast if the master is not connected, then waits up to 60 seconds for the user-level
   * authentication result. DISCONNECTED maps to CONNECTION_LOST and is logged as a version
   * mismatch; UNAUTHORIZED, errors and timeouts map to AUTHENTICATION_FAILURE; any other state is
   * accepted.
   */
  private void authenticate() throws BenchmarkingClientException {
    if (!masterConnection.isConnected()) {
      throw new BenchmarkingClientException(
          "Master not connected.", BenchmarkClientExitCodes.CONNECTION_LOST);
    }

    ListenableFuture<ClientAuthorizationState> authState =
        masterConnection.authenticate(ClientAccessLevel.USER, sysInfoProvider.getUsername());
    try {
      switch (authState.get(60, TimeUnit.SECONDS)) {
        case DISCONNECTED:
          logger.logf(Level.WARNING, "The client version is not compatible with the master.");
          throw new BenchmarkingClientException(
              "Authentication failed. Disconnected!", BenchmarkClientExitCodes.CONNECTION_LOST);
        case UNAUTHORIZED:
          throw new BenchmarkingClientException(
              "Authentication failure: Authorization failed.", BenchmarkClientExitCodes.AUTHENTICATION_FAILURE);
        default:
          break;
      }
    } catch (InterruptedException | ExecutionException e) {
      throw new BenchmarkingClientException(
          "Authentication failure: " + e.getMessage(), e, BenchmarkClientExitCodes.AUTHENTICATION_FAILURE);
    } catch (TimeoutException e) {
      throw new BenchmarkingClientException(
          "Authentication timeout.", e, BenchmarkClientExitCodes.AUTHENTICATION_FAILURE);
    }
  }

  @Override
  public synchronized void stop() {
    // getAndSet lets only the first caller disconnect, cancel and shut down the pool, whether that
    // is start, a failure path or a lost connection.
    if (!stopped.getAndSet(true)) {
      super.stop();
      if (inputReader.isPresent()) {
        // Cancelling with interruption wakes the parser thread blocked on stdin, and readInput's
        // get then throws CancellationException.
        inputReader.get().cancel(true);
      }
      executor.shutdownNow();
      try {
        executor.awaitTermination(5, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        // we do not want to handle the interrupt.
      }
    }
  }

  /**
   * Shuts down first, then terminates the JVM with the reason's code, so callers never return from
   * here normally.
   */
  private synchronized void stop(BenchmarkClientExitCodes reason) {
    stop();
    System.exit(reason.exitCode());
  }

  @Override
  public void onConnectionLost() {
    logger.logf(Level.WARNING, "Connection to master closed.");
    // Runs are marked canceled on every lost connection. The exit with CONNECTION_LOST happens
    // only if the client was not already stopped, so a disconnect after a normal shutdown does not
    // change the exit status.
    clientRunStorage.markAllAsCanceled(new Exception("Connection lost."));
    if (!stopped.get()) {
      stop(BenchmarkClientExitCodes.CONNECTION_LOST);
    }
  }
}
