/*
 * Runs one CPAchecker job through the master and, unless detached, copies its results into a local
 * output directory. start() checks the input file and the connection, initialises file storage,
 * authenticates and then calls executeCPAchecker. It calls stop() after a failed step and after
 * execution, but returns without stopping when no connection is present. executeCPAchecker builds
 * the run collection and expects exactly one run. It then either submits the run and returns
 * (detached), or waits for the result and writes stdout, stderr and every result file below
 * outputDir. Failures inside execution are wrapped in the nested CPAcheckerExecutionException,
 * which start() only logs.
 */
package org.meldevio.verifiercloud.client.applications.cpachecker;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.CheckedFuture;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import org.meldevio.verifiercloud.client.applications.Client;
import org.meldevio.verifiercloud.client.files.ClientFileStorage;
import org.meldevio.verifiercloud.client.network.ClientAuthorizationState;
import org.meldevio.verifiercloud.client.network.MasterConnection;
import org.meldevio.verifiercloud.client.network.Success;
import org.meldevio.verifiercloud.client.network.exceptions.AuthenticationFailedException;
import org.meldevio.verifiercloud.client.network.exceptions.FileNotAvailableOnTheMaster;
import org.meldevio.verifiercloud.client.network.exceptions.InsufficientRightsException;
import org.meldevio.verifiercloud.client.network.exceptions.RunCanceledException;
import org.meldevio.verifiercloud.client.network.exceptions.RunSubmissionFailureException;
import org.meldevio.verifiercloud.client.run_builders.RunCollectionCreationException;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageException;
import org.meldevio.verifiercloud.global.util.FileUtils;
import org.meldevio.verifiercloud.global.util.system.SystemInformationProvider;
import org.meldevio.verifiercloud.master.clientside.ClientAccessLevel;
import org.meldevio.verifiercloud.transportable.collections.RunCollection;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.RunResult;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public class CPAcheckerClient extends Client {

  /**
   * Per-file wait used in getAndWriteOutputFiles; a file that is not delivered within one minute
   * is logged and skipped.
   */
  private static final TimeInterval FILE_REQUEST_TIMEOUT = TimeInterval
      .minutes(1);

  private final Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
  private final SystemInformationProvider sysInfoProvider;
  private final ClientFileStorage clientFileStorage;
  private CPAcheckerRunCollectionProvider runCollectionProvider;
  private Path inputFile;
  /**
   * Target for all written results; it falls back to the CPAchecker directory when no output-dir
   * is given.
   */
  private final Path outputDir;
  /**
   * Chooses between submit-and-return and waiting for the run's results in executeCPAchecker.
   */
  private final boolean detachable;

  @Inject
  public CPAcheckerClient(MasterConnection masterConnection,
      Logger logger,
      ClientFileStorage clientFileStorage,
      SystemInformationProvider sysInfoProvider,
      Thread.UncaughtExceptionHandler uncaughtExceptionHandler,
      CPAcheckerRunCollectionProvider runCollectionProvider,
      @Named("output-dir") Optional<Path> outputDir,
      @Named("cpachecker-dir") Path cpacheckerDir,
      @Named("input") Path inputFile,
      @Named("detach") Boolean detachable) {
    super(masterConnection, logger);

    this.clientFileStorage = checkNotNull(clientFileStorage);
    this.sysInfoProvider = checkNotNull(sysInfoProvider);
    this.uncaughtExceptionHandler = checkNotNull(uncaughtExceptionHandler);
    this.runCollectionProvider = checkNotNull(runCollectionProvider);
    if (outputDir.isPresent()) {
      this.outputDir = outputDir.get();
    } else {
      this.outputDir = cpacheckerDir;
    }
    this.inputFile = inputFile;
    this.detachable = detachable;
  }

  @Override
  public void start() {
    super.start();
    // Checked before any network work, so a bad input path ends the client without authenticating.
    if (!Files.isRegularFile(inputFile)) {
      logger.logf(Level.SEVERE, "Input file is not an actual file: %s", inputFile);
      stop();
      return;
    }

    if (!masterConnection.isConnected()) {
      return;
    }

    // Installs the injected handler on this thread, so unchecked exceptions from the steps below
    // reach it. This includes the IllegalStateException thrown by the single-run checks, which
    // start() does not catch.
    Thread.currentThread().setUncaughtExceptionHandler(uncaughtExceptionHandler);

    try {
      // Storage is initialised before authenticating; a failure stops the client before any
      // request reaches the master.
      clientFileStorage.initialize();
    } catch (PermanentStorageException | IOException e) {
      logger.logf(Level.SEVERE, "Failed to initialize file storage: %s", e.getMessage());
      stop();
      return;
    }

    try {
      authenticate();
    } catch (AuthenticationFailedException e) {
      logger.logf(Level.SEVERE, "Failed to authenticate: %s", e.getMessage());
      stop();
      return;
    }

    // Execution errors are only logged; stop() below runs in both cases. For a wrapped cause,
    // getMessage() yields the cause's toString().
    try {
      executeCPAchecker();
    } catch (CPAcheckerExecutionException e) {
      logger.logf(Level.SEVERE, e.getMessage());
    }

    stop();
  }

  /**
   * Throws CPAcheckerExecutionException for creation, submission, rights, cancellation, directory
   * and result-file download failures. Failures to write the stdout and stderr files are logged
   * instead, and getAndWriteOutputFiles swallows its own errors.
   */
  private void executeCPAchecker() throws CPAcheckerExecutionException {
    RunCollection runCollection;
    try {
      runCollection = runCollectionProvider.createCPAcheckerRunCollection();
    } catch (RunCollectionCreationException | IOException e) {
      throw new CPAcheckerExecutionException(e);
    }
    List<Run> runs = runCollection.getRuns();
    // Throws IllegalStateException rather than the checked exception, so a collection with zero or
    // several runs bypasses start()'s catch.
    Preconditions
        .checkState(runs.size() == 1, "Expected exactly one run, but there are %s", runs.size());
    Run run = runs.get(0);

    // The detached path waits only for the master's acknowledgement of the submission. It fetches
    // no results and leaves the output directory untouched.
    if (detachable) {
      CheckedFuture<Success, RunSubmissionFailureException> submitSuccess =
          masterConnection.submitRunCollection(runCollection);
      try {
        submitSuccess.checkedGet();
        logger.logf(Level.INFO, "Run with ID %s successfully scheduled.",
            run.getUniqueSecureId());
      } catch (RunSubmissionFailureException e) {
        throw new CPAcheckerExecutionException(e);
      }
    } else {
      CheckedFuture<RunResult, RunCanceledException> futureResult;
      try {
        futureResult = sendRun(runCollection, run);
      } catch (InsufficientRightsException e) {
        throw new CPAcheckerExecutionException(e);
      }
      // blocks until result is present
      RunResult runResult = getRunResult(futureResult);

      // A non-zero exit code is only warned about; outputs are still collected.
      if (runResult.getExitCode() != 0) {
        logger.logf(Level.WARNING, "Exit code of CPAchecker run: %d", runResult.getExitCode());
      }
      // get output
      String inputFilename = inputFile.getFileName().toString();
      // An existing path must be a writable directory; a missing one is created together with any
      // missing parents.
      if (Files.exists(outputDir)) {
        if (!Files.isDirectory(outputDir)) {
          throw new CPAcheckerExecutionException("Output directory " + outputDir
              + " is not a directory.");
        }
        if (!Files.isWritable(outputDir)) {
          throw new CPAcheckerExecutionException("Output directory " + outputDir
              + " is not writable.");
        }
      } else {
        try {
          Files.createDirectories(outputDir);
        } catch (IOException e) {
          throw new CPAcheckerExecutionException(e);
        }
      }
      // Looks for the result file whose relative path equals OUTPUT_FILE; if several match, the
      // last one read wins. This download waits without a timeout, unlike getAndWriteOutputFiles.
      Optional<FileContent> outputContent = Optional.absent();
      for (FileAtRelativePath resultFile : runResult.getResultFiles()) {
        if (resultFile.getRelativePath().equals(CPAcheckerRunCollectionProvider.OUTPUT_FILE)) {
          CheckedFuture<FileContent, FileNotAvailableOnTheMaster> outputFuture =
              masterConnection.getResultFile(resultFile.getFileHash());
          try {
            outputContent = Optional.of(outputFuture.checkedGet());
          } catch (FileNotAvailableOnTheMaster e) {
            throw new CPAcheckerExecutionException(e);
          }
        }
      }
      // An absent or empty stdout file only causes a warning, not an exception.
      if (outputContent.isPresent() && !outputContent.get().getContent().isEmpty()) {
        Path outputPath = outputDir.resolve(inputFilename + ".log");
        try {
          outputContent.get().writeToPath(outputPath);
          logger.logf(Level.INFO, "Wrote stdout to %s", outputPath);
        } catch (IOException e) {
          // Write failures only warn, so stderr and the other result files are still attempted.
          logger.logf(Level.WARNING, "Failed to write output: %s", e.getMessage());
        }
      } else {
        logger.logf(Level.WARNING, "CPAchecker run produced no output.");
      }
      // Write stderr if present
      FileContent stderr = runResult.getWarnings();
      // stderr is written only when its size is non-zero.
      if (!stderr.getFileSize().isZero()) {
        Path stderrPath = outputDir.resolve(inputFilename + ".stderr");
        try {
          stderr.writeToPath(stderrPath);
          logger.logf(Level.INFO, "Wrote stderr to %s", stderrPath);
        } catch (IOException e) {
          logger.logf(Level.WARNING, "Failed to write stderr: %s", e.getMessage());
        }
      }
      // This also downloads the OUTPUT_FILE entry again and writes it under its relative path, so
      // stdout ends up both there and in the .log file.
      getAndWriteOutputFiles(outputDir, runResult);
    }
  }

  /**
   * Fetches each result file with a one-minute limit and writes it under targetDir at its relative
   * path. A missing, late or unwritable file is logged and skipped without affecting the others.
   */
  private void getAndWriteOutputFiles(final Path targetDir, final RunResult runResult) {
    for (FileAtRelativePath resultFile : runResult.getResultFiles()) {
      CheckedFuture<FileContent, FileNotAvailableOnTheMaster> futureFile =
          masterConnection.getResultFile(resultFile.getFileHash());

      FileContent fileContent;
      try {
        // wait for the requested file
        fileContent = futureFile.checkedGet(FILE_REQUEST_TIMEOUT.toSeconds(), TimeUnit.SECONDS);
      } catch (FileNotAvailableOnTheMaster | TimeoutException e) {
        logger.logf(Level.SEVERE, e, "Unable to get file: %s", e.getMessage());
        continue;
      }

      // Containment check: the normalised absolute path must lie below targetDir. For example,
      // "../x" against /out normalises to /x, so it is skipped.
      Path resultPath = targetDir.resolve(resultFile.getRelativePathString());
      if (!resultPath.toAbsolutePath().normalize()
          .startsWith(targetDir.toAbsolutePath().normalize())) {
        logger.logf(Level.WARNING, "Result file %s is not inside %s, not writing it.",
            resultFile.getRelativePathString(), targetDir);
        continue;
      }
      try {
        // write file to disk
        Files.createDirectories(resultPath.getParent());
        FileUtils.deleteFileIfItExists(resultPath);
        fileContent.writeToPath(resultPath);
        logger.logf(Level.FINE, "Wrote file %s to %s", resultFile.getRelativePathString(),
            resultPath);
      } catch (IOException e) {
        logger.logf(Level.WARNING, e, "Unable to write file: %s.", e.getMessage());
      }
    }
  }

  /**
   * Blocks until the master delivers the result; a canceled run becomes a
   * CPAcheckerExecutionException.
   */
  private RunResult getRunResult(
      CheckedFuture<RunResult, RunCanceledException> futureRun)
          throws CPAcheckerExecutionException {
    try {
      return futureRun.checkedGet();
    } catch (RunCanceledException e) {
      throw new CPAcheckerExecutionException(e);
    }
  }

  /**
   * Only called on the non-detached path, so detachable passed below is false here. Like the run
   * check, a result list whose size is not one throws IllegalStateException.
   */
  private CheckedFuture<RunResult, RunCanceledException> sendRun(RunCollection runCollection,
      Run run) throws InsufficientRightsException {
    List<CheckedFuture<RunResult, RunCanceledException>> futureRunResults;
    futureRunResults = masterConnection.sendRunCollection(runCollection, detachable);
    Preconditions.checkState(futureRunResults.size() == 1,
        "Expected only one run, but there are %s", futureRunResults.size());
    return futureRunResults.get(0);
  }

  /**
   * Stops the client whenever the master connection closes, at any point of start().
   */
  @Override
  public void onConnectionLost() {
    logger.logf(Level.SEVERE, "Connection to master closed.");
    stop();
  }

  /**
   * Authenticates with USER access under the local user name and waits at most five seconds.
   * DISCONNECTED and UNAUTHORIZED fail; any other state counts as success, and a timeout is turned
   * into AuthenticationFailedException.
   */
  private void authenticate() throws AuthenticationFailedException {
    CheckedFuture<ClientAuthorizationState, AuthenticationFailedException> authState =
        masterConnection.authenticate(
            ClientAccessLevel.USER,
            sysInfoProvider.getUsername());

    try {
      switch (authState.checkedGet(5, TimeUnit.SECONDS)) {
        case DISCONNECTED:
          throw new AuthenticationFailedException("Connection lost.");
        case UNAUTHORIZED:
          throw new AuthenticationFailedException("Authorization failed!");
        default:
      }
    } catch (TimeoutException e) {
      throw new AuthenticationFailedException("Timeout when waiting for response from Master.");
    }

  }

  /**
   * Carries either a wrapped cause or a plain message; only its message reaches the log in
   * start().
   */
  private final static class CPAcheckerExecutionException extends Exception {

    private static final long serialVersionUID = 9036479151289273867L;

    public CPAcheckerExecutionException(Exception e) {
      super(e);
    }

    public CPAcheckerExecutionException(String message) {
      super(message);
    }

  }

}
