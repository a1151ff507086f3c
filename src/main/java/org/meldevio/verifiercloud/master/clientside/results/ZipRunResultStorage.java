/*
 * Stores each run result as a zip archive named after the run's unique id inside a configured
 * folder, and later answers whether such an archive exists and returns its bytes. All file work
 * runs on one single-thread executor, so stores, availability checks and reads run in submission
 * order. storeResult only queues the write and returns at once, while isResultAvailable and
 * getResults block until their own queued task finishes, so they see any earlier store already
 * completed or deleted. initialize must prepare the folder before results are stored or read.
 * Result file contents are fetched from the master file storage by hash.
 */
package org.meldevio.verifiercloud.master.clientside.results;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.google.common.hash.HashCode;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.io.IOException;
import java.lang.Thread.UncaughtExceptionHandler;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.util.FileUtils;
import org.meldevio.verifiercloud.master.files.ConcurrentMasterFileStorage;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.info.worker.constant.HostInformation;
import org.meldevio.verifiercloud.transportable.run.RunResult;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.Limitations;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

@Singleton
public class ZipRunResultStorage implements RunResultStorage {

  private static final String RUN_DESCRIPTION_FILE = "runDescription.txt";
  private static final String RUN_INFORMATION_OUTPUT_FILE = "runInformation.txt";
  private static final String HOST_INFORMATION_OUTPUT_FILE = "hostInformation.txt";
  /**
   * Joins map entries as key=value lines separated by newlines, with no trailing newline; {a=1,
   * b=2} becomes "a=1\nb=2".
   */
  private static final Joiner.MapJoiner RUN_INFORMATION_JOINER = Joiner.on('\n').withKeyValueSeparator("=");
  private static final Joiner COMMAND_JOINER = Joiner.on(" ");

  private final ConcurrentMasterFileStorage fileStorage;
  private final Logger logger;
  private final ExecutorService executor;
  /**
   * Holds one <runId>.zip archive per stored result.
   */
  private final Path folderPath;

  @Inject
  public ZipRunResultStorage(
      ConcurrentMasterFileStorage pFileStorage,
      UncaughtExceptionHandler pUncaughtExceptionHandler,
      @Named("zip-storage-location") Optional<Path> zipFolder,
      Logger pLogger
  ) {

    logger = checkNotNull(pLogger);
    fileStorage = checkNotNull(pFileStorage);
    // An absent location fails construction with IllegalArgumentException.
    checkArgument(zipFolder.isPresent());
    folderPath = zipFolder.get();

    // Daemon threads do not keep the JVM alive, uncaught task exceptions go to the injected
    // handler, and the thread is named ZipRunResultStorage-0.
    ThreadFactory threadFactory = new ThreadFactoryBuilder()
        .setDaemon(true)
        .setUncaughtExceptionHandler(pUncaughtExceptionHandler)
        .setNameFormat(this.getClass().getSimpleName().toString() + "-%d")
        .build();
    // A single worker thread serializes every archive write, check and read.
    executor = Executors.newSingleThreadExecutor(threadFactory);
  }

  /**
   * Creates the folder if missing, including parents. It fails if the path exists but is a file,
   * or if it cannot be created or written.
   */
  @Override
  public void initialize()
      throws RunResultStorageInitializationException {

    // check if folder exists
    if (Files.exists(folderPath)) {
      if (!Files.isDirectory(folderPath)) {
        throw new RunResultStorageInitializationException(
            "Directory for zip files of run results exists, but is no directory: " + folderPath
        );
      }
    } else {
      try {
        Files.createDirectories(folderPath);
      } catch (IOException e) {
        throw new RunResultStorageInitializationException(e);
      }
    }

    // check if writable
    if (!Files.isWritable(folderPath)) {
      throw new RunResultStorageInitializationException(
          "Directory for zip files of run results is not writable: " + folderPath
      );
    }

    logger.logf(Level.INFO, "Initialized zip file storage at %s.", folderPath);
  }

  /**
   * Failures while writing never reach the caller; writeToZipFile only logs them.
   */
  @Override
  public void storeResult(final RunResult runResult) {

    checkNotNull(runResult);

    executor.execute(new Runnable() {
      @Override
      public void run() {
        writeToZipFile(runResult);
      }
    });
  }

  /**
   * Runs on the executor thread and writes the archive entries in order: stderr, description, run
   * information, host information, then the result files. On any IO, interruption or fetch failure
   * it logs and deletes the partial archive.
   */
  private void writeToZipFile(RunResult runResult) {

    String runId = runResult.getRun().getUniqueSecureId();
    Path zipFilePath = getPathFromId(runId);
    // The "jar:" scheme selects the zip file system provider, and create=true makes it create the
    // archive file if it does not exist yet.
    URI uri = URI.create("jar:" + zipFilePath.toUri());
    Map<String, String> env = Maps.newHashMap();
    env.put("create", "true");
    try (FileSystem zipFile = FileSystems.newFileSystem(uri, env)) {

      // Counts only stderr and result files, not the description or the two information files.
      int filecount = 0;
      {
        FileContent stderr = runResult.getWarnings();
        // An empty stderr produces no entry at all.
        if (!stderr.getFileSize().isZero()) {
          Path stderrPath = zipFile.getPath("stderr");
          stderr.writeToPath(stderrPath);
          filecount++;
        }
      }

      Optional<String> possibleDescription = runResult.getRun().getOptionalDescription();
      if (possibleDescription.isPresent()) {
        String description = possibleDescription.get();
        Path descriptionPath = zipFile.getPath(RUN_DESCRIPTION_FILE);
        Files.write(descriptionPath, description.getBytes(Charsets.UTF_8));
      }

      {
        // Builds key=value lines: command, optional energy in joules, the run's own information
        // map, timeLimit in seconds as a double (a 900-second limit gives "timeLimit=900.0s"), and
        // optional memoryLimit in bytes and coreLimit.
        StringBuilder runInfo = new StringBuilder();
        runInfo.append("command=");
        runInfo.append(COMMAND_JOINER.join(runResult.getRun().getCommand())).append('\n');
        if (runResult.getEnergy().isPresent()) {
          runInfo.append("energy=");
          runInfo.append(
              runResult.getEnergy().get().toJoule()
          ).append("J\n");
        }
        runInfo.append(RUN_INFORMATION_JOINER.join(runResult.getRunInformation()));
        // The joiner leaves no trailing newline, so this one is added; with an empty information
        // map the result is an empty line.
        runInfo.append("\n");
        Limitations limitations = runResult.getRun().getLimitations();
        runInfo.append("timeLimit=");
        runInfo.append(limitations.getTimeLimit().toSecondsAsDouble()).append("s\n");
        Optional<MemoryUnit> memoryLimit = limitations.getMemoryLimit();
        if (memoryLimit.isPresent()) {
          runInfo.append("memoryLimit=");
          runInfo.append(memoryLimit.get().toByte()).append("B\n");
        }
        Optional<Integer> coreLimit = limitations.getProcessorLimit();
        if (coreLimit.isPresent()) {
          runInfo.append("coreLimit=");
          runInfo.append(coreLimit.get()).append('\n');
        }
        Path runInfoPath = zipFile.getPath(RUN_INFORMATION_OUTPUT_FILE);
        Files.write(runInfoPath, runInfo.toString().getBytes(Charsets.UTF_8));
      }

      {
        // Writes name, os as "<name> <version>", memory in bytes without a unit suffix, cpuModel,
        // frequency and cores, one per line.
        StringBuilder hostInfo = new StringBuilder();
        hostInfo.append("name=");
        HostInformation hostInformation = runResult.getHostInformation();
        hostInfo.append(hostInformation.getHostname()).append('\n');
        hostInfo.append("os=");
        hostInfo.append(hostInformation.getOsName()).append(' ');
        hostInfo.append(hostInformation.getOsVersion()).append('\n');
        hostInfo.append("memory=");
        hostInfo.append(hostInformation.getTotalMemory().toByte()).append('\n');
        hostInfo.append("cpuModel=");
        hostInfo.append(hostInformation.getCPUName()).append('\n');
        hostInfo.append("frequency=");
        hostInfo.append(hostInformation.getCPUFrequency()).append('\n');
        hostInfo.append("cores=");
        hostInfo.append(hostInformation.getNumberOfProcessors()).append('\n');
        Path hostInfoPath = zipFile.getPath(HOST_INFORMATION_OUTPUT_FILE);
        Files.write(hostInfoPath, hostInfo.toString().getBytes(Charsets.UTF_8));
      }

      // Places each result file at its relative path inside the archive, creating its parent
      // directories there first.
      for (FileAtRelativePath farp : runResult.getResultFiles()) {
        Path filePath = zipFile.getPath(farp.getRelativePathString());
        Path parent = filePath.getParent();
        if (parent != null) {
          Files.createDirectories(parent);
        }
        HashCode fileHash = farp.getFileHash();
        ListenableFuture<FileContent> fileContent = fileStorage.getFileContent(fileHash);
        // Blocks the executor thread until the content is fetched; a failed fetch surfaces as
        // ExecutionException and aborts the whole archive.
        FileContent file = fileContent.get();
        file.writeToPath(filePath);
        filecount++;
      }
      logger.logf(Level.FINEST, "Logged result zip for %s to %s with %d files.",
          runResult.getRun(), zipFilePath, filecount);
    } catch (IOException | InterruptedException | ExecutionException e) {
      // The zip file system is already closed when this block runs, so the delete below removes
      // whatever was written to disk.
      logger.logf(Level.WARNING, e,
          "Failed to write result zip file for %s to %s: %s",
          runResult.getRun(), zipFilePath, e.getMessage());
      try {
        Files.deleteIfExists(zipFilePath);
      } catch (IOException deleteException) {
        logger.logf(Level.WARNING, deleteException,
            "Failed to delete incomplete result zip file %s.", zipFilePath);
      }
    }
  }

  /**
   * Queued behind any pending stores. Returns false when no archive exists, including after a
   * failed write deleted it, and also when the check is interrupted or fails.
   */
  @Override
  public boolean isResultAvailable(final String runId) {

    Future<Boolean> future = executor.submit(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        return Files.isRegularFile(getPathFromId(runId));
      }
    });

    try {
      return future.get();
    } catch (InterruptedException | ExecutionException e) {

      logger.logf(Level.WARNING, e, "Checking result availability failed: %s", e.getMessage());
      return false;
    }
  }

  /**
   * Reads the whole archive on the executor thread. An IOException thrown there is rethrown
   * unwrapped; any other failure, including interruption, is wrapped in a new IOException.
   */
  @Override
  public FileContent getResults(final String runId)
      throws IOException {

    Future<FileContent> resultFuture = executor.submit(new Callable<FileContent>() {
      @Override
      public FileContent call() throws Exception {
        Path zipFile = getPathFromId(runId);
        logger.logf(Level.FINEST, "Reading result zip %s.", zipFile);
        return FileUtils.getFileContent(zipFile);
      }
    });

    try {
      return resultFuture.get();
    } catch (InterruptedException | ExecutionException e) {
      Throwable cause = e.getCause();
      if (cause instanceof IOException) {
        throw (IOException) cause;
      }
      throw new IOException(e);
    }
  }

  /**
   * The run id is used verbatim: "abc" maps to <folder>/abc.zip.
   */
  private Path getPathFromId(String runId) {
    return this.folderPath.resolve(runId + ".zip");
  }

  @Override
  public boolean isResultStoringSupported() {
    return true;
  }
}
