package org.meldevio.verifiercloud.client.applications.benchmarking;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static java.nio.file.StandardOpenOption.CREATE_NEW;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.CheckedFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.meldevio.verifiercloud.client.network.MasterConnection;
import org.meldevio.verifiercloud.client.network.exceptions.FileNotAvailableOnTheMaster;
import org.meldevio.verifiercloud.client.network.exceptions.RunCanceledException;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.RelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.string_based.StringRelativePath;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.info.worker.constant.HostInformation;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.RunResult;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

/**
 *  Class to write the output files for the results of command-line runs.
 *  For each run it writes:
 *   - The data file containing the run's data.
 *   - The output file of the worker (as log file).
 *   - The file containing the warnings, if there are any.
 *   - All files created as a result of running a command (except the
 *     output of the worker).
 *   - Optionally, a list of the created output files (one per line,
 *     each followed by its SHA-1 hash in parentheses).
 *  In addition, a file with the information about all used hosts is written.
 */
public class OutputHandler {

  /**
   * Written into each run's .files directory, and only when printNewFiles is set.
   */
  private static final String NEW_FILES_FILENAME = "__CLOUD__created_files.txt";

  /**
   * For a log target "r/a.log" the outputs are "r/a.log.data", "r/a.log.stdError" and the
   * directory "r/a.files". A target without ".log", such as "r/a", gets the directory "r/a.files".
   */
  private static final String STDERROR_FILEENDING = ".stdError";

  private static final String DATA_FILEENDING = ".data";

  private static final String LOG_FILEENDING = ".log";

  private static final String FILES_DIRECTORY_ENDING = ".files";

  private static final String HOST_INFORMATION_OUTPUT_FILE = "hostInformation.txt";

  /**
   * Applies to each single file request, and is passed to checkedGet as 600 seconds.
   */
  private static final TimeInterval FILE_REQUEST_TIMEOUT = TimeInterval.minutes(10);

  /**
   * Writes one key=value line per entry, e.g. {a=1, b=2} becomes "a=1\nb=2".
   */
  private static final Joiner.MapJoiner RUN_INFORMATION_JOINER = Joiner.on('\n').withKeyValueSeparator("=");

  private static final Joiner COMMAND_JOINER = Joiner.on(' ');

  private final ExecutorService executor;
  private final Logger logger;
  private final boolean printNewFiles;
  private final RelativePath workerOutputFile;
  private final MasterConnection masterConnection;
  private final Path benchmarkResultDirectory;

  /**
   * Constructor
   *
   * @param printNewFiles       if this is set to {@code true}, a file with the names of
   *                            all new files created during the run will be created
   *                            for each run.
   * @param masterConnection    the connection to the master server, used for
   *                            requesting files.
   * @param executor            the executor.
   * @param logger              the logger for logging.
   * @param workerOutputFile    the expected path to the file containing the
   *                            output produced by the worker when running a command.
   */
  public OutputHandler(boolean printNewFiles,
                       MasterConnection masterConnection,
                       ExecutorService executor,
                       Logger logger,
                       Path workerOutputFile, Path benchmarkResultDirectory) {
    this.executor = checkNotNull(executor);
    this.logger = checkNotNull(logger);
    this.printNewFiles = printNewFiles;
    this.masterConnection = checkNotNull(masterConnection);
    // Result files are matched to this path by equality, so it must be relative to the run's file
    // hierarchy.
    this.workerOutputFile = StringRelativePath.from(workerOutputFile);
    checkArgument(!workerOutputFile.isAbsolute());
    this.benchmarkResultDirectory = checkNotNull(benchmarkResultDirectory);
  }


  /**
   * Create log file(s) and store them in the respective files in the desired place.
   *
   * Waits until all RunResult objects have been received.
   *
   * @param runCollectionResult The RunCollectionResult object containing all the RunResult
   *                            objects for the current run.
   */
  public void createAndWriteOutput(RunCollectionResult runCollectionResult) throws BenchmarkingClientException {

    final Map<Run, Path> runToOutputFileNameMap = runCollectionResult.getRunToOutputFileNameMap();
    final List<CheckedFuture<RunResult, RunCanceledException>> runResultsFutures = runCollectionResult.getRunResults();

    // Here we collect all RunResults we receive from the cloud.
    final int numberOfRuns = runResultsFutures.size();
    // Counted down exactly once per future, on success, on failure, and when writing throws. await
    // therefore returns only after every future has completed.
    final CountDownLatch resultsLatch = new CountDownLatch(numberOfRuns);
    final AtomicInteger receivedRunResults = new AtomicInteger(0);

    logger.logf(Level.INFO, "Waiting for %d run results.", numberOfRuns);

    // Concurrent because callbacks may run at the same time on executor threads.
    final Map<Run, HostInformation> runsWithHost = Maps.newConcurrentMap();

    for (CheckedFuture<RunResult, RunCanceledException> checkedFuture : runResultsFutures) {
      // From each Future which will become available when we have a RunResult,
      // we create a FutureCallback which is executed when a RunResult is ready.
      // It will find the appropriate logfile name from the run-to-filename-map
      // and then write an output log file.
      Futures.addCallback(checkedFuture, new FutureCallback<RunResult>() {
        @Override
        public void onSuccess(RunResult runResult) {
          // The finally keeps the latch moving when checkState or checkNotNull throws. Without it,
          // await would block forever.
          try {
            // Load all relevant information: logfile name, run description, and output data:
            final Run run = runResult.getRun();
            // Unknown runs are rejected before being stored in runsWithHost, so every key there
            // has an output path. writeHostInformations relies on that.
            checkState(runToOutputFileNameMap.containsKey(run), "%s is not known.", run);

            // collect the host information
            runsWithHost.put(run, checkNotNull(runResult.getHostInformation()));

            final Path fileName = checkNotNull(runToOutputFileNameMap.get(run));
            final Path logFileNameTarget = benchmarkResultDirectory.resolve(fileName);
            // log file:
            try {
              // An IOException from any output step skips the remaining steps for this run only.
              // Other runs are unaffected.
              writeRunResult(runResult, logFileNameTarget);
              // Counts only successfully written results, so the number is not the run's position.
              logger.logf(Level.INFO, "Received run result for run %d of %d.", receivedRunResults.incrementAndGet(), numberOfRuns);
            } catch (IOException e) {
              logger.logf(Level.WARNING, "IO problem (%s) while writing run result for run %s: %s",
                  e.getClass().getSimpleName(), run, e.getMessage());
              // Unfortunately, we cannot do anything about that error.
            }
          } finally {
            resultsLatch.countDown();
          }
        }

        @Override
        public void onFailure(Throwable t) {
          logger.logf(Level.WARNING, t, "Error getting run result.");
          // Nothing else to do ...
          resultsLatch.countDown();
        }
      }, executor);
    }

    // We remove reference to run result futures so they can be GC-ed:
    runResultsFutures.clear();

    // TODO Add a timeout here?
    try {
      // Waits with no bound. With zero runs it returns at once, and the host file then holds only
      // the separator lines.
      resultsLatch.await();
    } catch (InterruptedException e) {
      // The host information file is not written on interrupt.
      throw new BenchmarkingClientException("Interrupt while waiting for results.", e, BenchmarkClientExitCodes.ANY_OTHER_FAILURE);
    }

    logger.logf(Level.INFO, "Received all results.");

    // write the host information
    writeHostInformations(runsWithHost, runToOutputFileNameMap);
  }

  /**
   * Strips one trailing ".log" from the whole path string: "a.log" becomes "a", "a.log.log"
   * becomes "a.log", and "a.txt" is unchanged.
   */
  private Path removeLogSuffix(Path path) {
    String pathString = path.toString();
    if(pathString.endsWith(LOG_FILEENDING)) {
      int endIndex = pathString.length() - LOG_FILEENDING.length();
      pathString = pathString.substring(0,endIndex);
    }
    return Paths.get(pathString);
  }

  /**
   * Write the host information into a separate file (hostInformation.txt).
   *
   * This file contains:
   *  - first all different hosts
   *  - then all runs with the appropriate host
   */
  private void writeHostInformations(Map<Run, HostInformation> runsWithHost, Map<Run, Path> runToOutputFileMap) {
    // The TreeSet orders hosts by HostInformation's natural ordering and keeps one entry per host
    // that compares equal.
    Set<HostInformation> hostInformations = Sets.newTreeSet(runsWithHost.values());

    Path filePath = benchmarkResultDirectory.resolve(HOST_INFORMATION_OUTPUT_FILE);

    // CREATE_NEW fails if the file already exists. Then only a warning is logged and the existing
    // file stays untouched.
    try(BufferedWriter writer = Files.newBufferedWriter(filePath, Charset.defaultCharset(), CREATE_NEW)) {
      // write host information
      for (HostInformation hostInfo : hostInformations) {
        writer.write("name=" + hostInfo.getHostname()); writer.newLine();
        writer.write("os=" + hostInfo.getOsName() + " " + hostInfo.getOsVersion()); writer.newLine();
        writer.write("memory=" + hostInfo.getTotalMemory()); writer.newLine();
        writer.write("cpuName=" + hostInfo.getCPUName()); writer.newLine();
        writer.write("frequency=" + hostInfo.getCPUFrequency()); writer.newLine();
        writer.write("cores=" + hostInfo.getNumberOfProcessors()); writer.newLine();
      }
      // Two empty lines separate the host blocks from the run-to-host lines.
      writer.newLine(); writer.newLine();
      // write the mapping from run to host
      for (Map.Entry<Run, HostInformation> runWithHost : runsWithHost.entrySet()) {
        // write the host
        String hostname = runWithHost.getValue().getHostname();
        // write the run identifier
        Path outputFile = runToOutputFileMap.get(runWithHost.getKey());
        // Never null here, because onSuccess stored only runs present in this map.
        String runIdentifier = outputFile.getFileName().toString();

        // check whether this is a .log file in any case
        if (runIdentifier.endsWith(LOG_FILEENDING)) {
          int endIndex = runIdentifier.length()-LOG_FILEENDING.length();
          runIdentifier = runIdentifier.substring(0,endIndex);
        }

        // Writes tab-separated lines, e.g. "worker1\tfoo" for the output file ".../foo.log".
        writer.write(String.format("%s\t%s",hostname, runIdentifier)); writer.newLine();
      }
    } catch (IOException e) {
      // only a warning is logged
      logger.logf(Level.WARNING, e, "File with host information cannot be written: %s", e.getMessage());
    }
  }

  /**
   * Returns the first result file whose relative path equals workerOutputFile.
   */
  private Optional<FileAtRelativePath> getWorkerOutputFile(RunResult runResult) {
    for (FileAtRelativePath farp : runResult.getResultFiles()) {
      if (farp.getRelativePath().equals(workerOutputFile)) {
        return Optional.of(farp);
      }
    }
    return Optional.absent();      // returns absent if not found.
  }

  /**
   * Write a RunResult object to the log file with the appropriate name.
   */
  private void writeRunResult(RunResult runResult, Path targetLogPath) throws IOException {
    // Here we decide where the .data, .files, and warning output files should be written.
    final Path targetPathNoLogSuffix = removeLogSuffix(targetLogPath);

    // The guard avoids resolving the working directory when INFO is not logged.
    if (logger.wouldLog(Level.INFO)) {
      Path niceTargetPath = targetLogPath;
      Path currentWorkingDir = Paths.get("").toAbsolutePath();
      // Only paths below the working directory are shortened. Others are logged as given.
      if (niceTargetPath.startsWith(currentWorkingDir)) {
        niceTargetPath = currentWorkingDir.relativize(niceTargetPath);
      }
      // log only a short version of the path if possible
      logger.logf(Level.INFO, "Writing run result to %s", niceTargetPath);
    }

    // Write the data file:
    writeRunResultData(runResult, Paths.get(targetLogPath + DATA_FILEENDING));

    // Write the output contained in the result file:
    writeWorkerOutputFile(runResult, targetLogPath);

    // Write the warnings file:
    writeWarnings(runResult, targetLogPath);

    // Writing the output files
    final Path filesDir = Paths.get(targetPathNoLogSuffix + FILES_DIRECTORY_ENDING);
    // Order is data, worker output, warnings, result files, then the list. The worker output entry
    // is skipped here because it was already written to the log target.
    writeResultFiles(runResult, filesDir);

    if(printNewFiles) {
      // list of all produced files
      printNewFiles(runResult, filesDir.resolve(NEW_FILES_FILENAME));
    }

  }


  /**
   * Write the data file, which contains some basic information about the run,
   * the run information and the host.
   *
   * @param runResult The RunResult object containing the data of the recent run.
   * @param dataPath      target path for writing the output.
   * @throws IOException  if the file could not be written!
   */
  private void writeRunResultData(RunResult runResult, Path dataPath) throws IOException {
    logger.logf(Level.FINE, "Writing the data to %s.", dataPath);
    // CREATE_NEW makes this fail if the data file exists, e.g. when two runs map to the same path.
    try (BufferedWriter w = Files.newBufferedWriter(dataPath, Charset.defaultCharset(), CREATE_NEW)) {
      // The line is present only for killed runs. It is never written as false.
      if (runResult.wasKilled()) {
        w.append("killed=true");
        w.newLine();
      }
      // write the data in line format:
      w.append("outerwalltime=" + runResult.getOuterWallTime().toSecondsAsDouble() + "s");
      w.newLine();
      // Each run information entry goes on its own line. An empty map yields an empty line.
      w.append(RUN_INFORMATION_JOINER.join(runResult.getRunInformation()));
      w.newLine();

      // write the host
      w.append("host=" + runResult.getHostInformation().getHostname());
      w.newLine();

      // The energy line is omitted when no value is present.
      if(runResult.getEnergy().isPresent()) {
        w.append("energy=" + runResult.getEnergy().get());
        w.newLine();
      }
    }
  }

  /**
   * Write the regular output file produced by running the command to the desired
   * target path. If no such file is in the result, only a warning is logged.
   *
   * @param runResult     RunResult object containing the output of the worker,
   *                      identified via its relative path in the hierarchy.
   * @param logTargetPath The target path for writing this file is the same as the
   *                      one used for the logfile (i.e., the location where the
   *                      log files are to be written to).
   * @throws IOException if the file could not be written.
   */
  private void writeWorkerOutputFile(RunResult runResult, Path logTargetPath) throws IOException {
    final Optional<FileAtRelativePath> workerOutputFile = getWorkerOutputFile(runResult);
    if (workerOutputFile.isPresent()) {
      // If we have a file object in the result data, get and write it:
      final CheckedFuture<FileContent, FileNotAvailableOnTheMaster> resultFileFuture = masterConnection.getResultFile(workerOutputFile.get().getFileHash());
      try {
        // Blocks up to 600 s. Unavailability and timeout are only logged, but an IOException from
        // writing propagates to the caller.
        final FileContent resultFile = resultFileFuture.checkedGet(FILE_REQUEST_TIMEOUT.toSeconds(), TimeUnit.SECONDS);
        // file can be written to target file now.
        logger.logf(Level.FINE, "Writing the output file to %s.", logTargetPath);
        // Written to the log target itself, with no extra suffix.
        resultFile.writeToPath(logTargetPath);
      } catch (FileNotAvailableOnTheMaster e) {
        logger.logf(Level.WARNING, e, "Result file %s is not available.", logTargetPath);
      } catch (TimeoutException e) {
        logger.logf(Level.WARNING, "Timeout while waiting for result file %s: %s", logTargetPath, e.getMessage());
      }

    } else {
      // A missing worker output is only logged. The warnings and result files are still written.
      logger.logf(Level.WARNING, "Result file %s not found.", logTargetPath);
    }
  }


  /**
   * Write the files produced as output of the command call to the desired
   * target directory.
   *
   * @param res             The RunResult object containing the result data of the recent run.
   * @param filesTargetPath The target path for the output files created.
   */
  private void writeResultFiles(RunResult res, Path filesTargetPath) throws IOException {
    // Each file is fetched and written on its own. Per-file fetch and write failures are logged
    // and the loop continues.
    for (FileAtRelativePath resultFile : res.getResultFiles()) {
      if (resultFile.getRelativePath().equals(workerOutputFile)) {
        // Ignore this file - it was already written to the appropriate LOG_FILE path earlier.
        continue;
      }
      final CheckedFuture<FileContent, FileNotAvailableOnTheMaster> resultFileFuture = masterConnection.getResultFile(resultFile.getFileHash());
      // We need to create the appropriate path name for the file as specified in its relative path:
      final Path filesBaseDir = filesTargetPath.normalize();
      // normalize resolves "..": "a/../b" lands at filesDir/b, while "../x" lands outside
      // filesDir.
      final Path targetFile = filesBaseDir.resolve(resultFile.getRelativePathString()).normalize();
      // Skips entries that leave the directory, and entries resolving to the directory itself,
      // such as ".".
      if (!targetFile.startsWith(filesBaseDir) || targetFile.equals(filesBaseDir)) {
        logger.logf(Level.WARNING, "Result file %s has a path outside of %s and is not written.",
            resultFile, filesTargetPath);
        continue;
      }
      if (targetFile.getParent() != null) {
        // This is outside the try, so a failure here propagates and stops the remaining files of
        // this run.
        Files.createDirectories(targetFile.getParent());
      }
      try {
        final FileContent resultFileContent = resultFileFuture.checkedGet(FILE_REQUEST_TIMEOUT.toSeconds(), TimeUnit.SECONDS);
        logger.logf(Level.FINE, "Writing result file to %s.", targetFile);
        resultFileContent.writeToPath(targetFile);
      } catch (FileNotAvailableOnTheMaster e) {
        // We must act as if nothing happened, since other result files MAY be available.
        logger.logf(Level.WARNING, e, "Result file %s is not available", resultFile);
      } catch (IOException e) {
        // at least some basic information
        logger.logf(Level.WARNING, "IO problem while writing result file %s: %s", targetFile, e.getMessage());
        // I do not rethrow the exception, since some other files may be fine.
      } catch (TimeoutException e) {
        logger.logf(Level.WARNING, "Timeout while waiting for result file %s: %s", targetFile, e.getMessage());
      }

    }
  }

  /**
   * Write the warnings file produced during the run to the desired target path.
   * If no warnings were produced, then no file is written.
   *
   * @param targetPath    The target path for writing this file is the same as the
   *                      one used for the logfile (i.e., the location where the
   *                      log files are to be written to).
   */
  private void writeWarnings(RunResult runResult, Path targetPath) throws IOException {
    // Writing the warnings file:
    if (!runResult.getWarnings().getFileSize().isZero()) {
      // Written only when the warnings are non-empty. The name is the log target plus ".stdError".
      final Path errorPath = Paths.get(targetPath + STDERROR_FILEENDING);
      logger.logf(Level.FINE, "Writing warnings to %s.", errorPath);
      runResult.getWarnings().writeToPath(errorPath);
    }
  }

  /**
   * Write a new file with the names of all files created during the
   * computation of the run result.
   *
   * @param res        The RunResult object containing the result data of the
   *                   recent run.
   * @param targetFile The target for writing the list of produced files for a given
   *                   run.
   * @throws IOException if the file could not be written.
   */
  private void printNewFiles(RunResult res, Path targetFile) throws IOException {
    // The .files directory may not exist yet if no other result file was written.
    if(targetFile.getParent() != null) {
      Files.createDirectories(targetFile.getParent());
    }
    // CREATE_NEW fails if the list already exists.
    try(BufferedWriter writer = Files.newBufferedWriter(targetFile, Charset.defaultCharset(), CREATE_NEW)) {
      logger.logf(Level.FINE, "Writing list of all produced output files to %s.", targetFile);

      // %n uses the platform line separator, like newLine. Command tokens are joined with single
      // spaces.
      final String explanationString = String.format("# The following files (with SHA-1 hashes in braces)%n"
          + "# were created during the execution of the run%n"
          + "# %s%n"
          + "# on the worker.%n", COMMAND_JOINER.join(res.getRun().getCommand()));
      writer.append(explanationString);
      for (FileAtRelativePath farp : res.getAllNewFiles()) {
        // Each line is the relative path, a tab, then the hash in parentheses.
        writer.append(String.format("%s\t(%s)", farp.getRelativePathString(), farp.getFileHash()));
        writer.newLine();
      }
    }
  }

}
