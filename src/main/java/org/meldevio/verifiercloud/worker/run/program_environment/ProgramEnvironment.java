/*
 * Builds a per-run directory tree in which a Python wrapper script runs a run's command under
 * time, memory and processor limits, then reads back what the run left behind. The constructor
 * gathers the wrapper's scripts from class-path resources. createProgramEnviroment makes a working
 * directory and a sibling temporary directory, hard-links the run's input files from worker file
 * storage, and copies in the scripts. buildExecutorCommand then turns the limits into the
 * wrapper's command line. Afterwards getRunInfo and its helpers parse the wrapper's stdout file,
 * getNewFiles lists produced files, and cleanUp deletes both directories; the Optional fields are
 * absent before creation and after cleanup.
 */
package org.meldevio.verifiercloud.worker.run.program_environment;

import com.google.common.base.Charsets;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.hash.HashCode;
import com.google.common.io.ByteSource;
import com.google.common.io.Resources;
import com.google.common.util.concurrent.CheckedFuture;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.file_storage.FileNotAvailableException;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.util.DirDeleter;
import org.meldevio.verifiercloud.global.util.FileUtils;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.info.processors.NumaProcessorParser;
import org.meldevio.verifiercloud.transportable.info.processors.Processor;
import org.meldevio.verifiercloud.transportable.info.processors.ProcessorToProcessorIdFunction;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;
import org.meldevio.verifiercloud.worker.files.WorkerFileStorage;

public class ProgramEnvironment {

  /**
   * Prefix of the working directory's name, followed by the run's hashCode, e.g. "tmp_12345".
   */
  public static final String RUN_WORKING_DIR_PREFIX = "tmp_";

  /**
   * Appended to the working directory's final name to name the temporary directory, e.g.
   * "tmp_12345_tempdir".
   */
  public static final String RUN_TEMP_DIR_POSTFIX = "_tempdir";

  private static class MemoryIsNotZeroPredicate implements Predicate<MemoryUnit> {

    public static final MemoryIsNotZeroPredicate INSTANCE = new MemoryIsNotZeroPredicate();

    @Override
    public boolean apply(MemoryUnit pInput) {
      return (!pInput.isZero());
    }
  }

  /**
   * Each of these variables is pointed at the run's temporary directory by updateEnvironment.
   */
  public static final Iterable<String> TEMP_DIR_SHELL_VARIABLES = ImmutableList.of("TEMP", "TMP", "TEMPDIR", "TMPDIR");

  /**
   * Read once at class load: only the exact value "true" (in any case) of VCLOUD_DEBUG switches
   * the wrapper to --debug; anything else, or an unset variable, gives --quiet.
   */
  private static final boolean DEBUG_RUNEXECUTOR =
      ("true").equalsIgnoreCase(System.getenv("VCLOUD_DEBUG"));

  private static final String STANDARD_ERROR = "verifiercloud.error";

  private static final String STANDARD_OUT = "verifiercloud.out";

  private static final String EXECUTOR_PATH = "verifiercloud_runexecutor.py";

  private static final String EXECUTOR_NAME = "runexecutor.py";

  /**
   * Support scripts copied into the benchmark subdirectory of the working directory;
   * runexecutor.py is copied there as well as to the top-level EXECUTOR_PATH.
   */
  private static final ImmutableCollection<String> EXECUTOR_FILES = ImmutableList.of(
      "__init__.py", "cgroups.py", EXECUTOR_NAME, "util.py", "oomhandler.py");

  private static final Path BENCHMARK_PATH = Paths.get("benchmark");


  /**
   * Parses "key=value" lines such as "exitcode=0\nwalltime=1.5s" into a map; lines are trimmed and
   * blank lines dropped, and Guava's map splitter rejects a line without "=" or a repeated key
   * with IllegalArgumentException.
   */
  private static final Splitter.MapSplitter RUN_INFO_SPLITTER =
      Splitter.on('\n').trimResults().omitEmptyStrings().withKeyValueSeparator("=");

  /**
   * Upper bound on waiting for each single input file, so several slow files can together take
   * longer.
   */
  private static final TimeInterval FILE_TIMEOUT = TimeInterval.minutes(30);

  /**
   * Evaluated once at class load and decides whether buildExecutorCommand passes --memoryNodes or
   * insists on a single node 0.
   */
  private static final boolean isNumaSupportAvailable = NumaProcessorParser.isNUMAsupportAvailable();


  /**
   * Maps a path relative to the working directory to the resource whose bytes are copied there;
   * also used by getNewFiles to exclude these files.
   */
  private final Map<Path, ByteSource> executorFiles;
  private final Logger logger;
  private final WorkerFileStorage workerFileStorage;
  private final Run run;
  private final boolean suppressCleanup;

  /**
   * at most how many files may be returned by this run
   */
  private final int maxRunResultFiles;

  /**
   * Present only between createProgramEnviroment and cleanUp; most getters use it as the marker
   * that the environment exists.
   */
  private Optional<Path> workingDir;

  /**
   * Absolute path, created next to (not inside) the working directory under the same base
   * directory.
   */
  private Optional<Path> temporaryDir;

  private Optional<Path> systemStdout;

  private Optional<Path> systemStderr;

  /**
   * Set by createProgramEnviroment, so buildExecutorCommand must be called only after it.
   */
  private Path executionDirectory;

  private Path workerResultFile;

  /**
   * Cache of the first getNewFiles result; files created after that call are not reported.
   */
  private Optional<Iterable<FileAtRelativePath>> newFiles;

  /**
   * NUMA node id to memory reserved on that node; a node may carry zero.
   */
  private final ImmutableMap<Integer, MemoryUnit> memoryLimit;
  private final ImmutableSet<Processor> processorsToUse;

  public ProgramEnvironment(
      Logger pLogger,
      Run pRun,
      WorkerFileStorage pWorkerFileStorage,
      ImmutableMap<Integer, MemoryUnit> pReservedMemory,
      Set<Processor> pProcessorsToUse,
      boolean pSuppressCleanup,
      int pMaxRunResultFiles) {

    // Every collaborator is checked for null here so later methods can use the fields without
    // checks.
    logger = Preconditions.checkNotNull(pLogger);
    workerFileStorage = Preconditions.checkNotNull(pWorkerFileStorage);
    run = Preconditions.checkNotNull(pRun);
    workingDir = Optional.absent();
    temporaryDir = Optional.absent();
    systemStdout = Optional.absent();
    systemStderr = Optional.absent();
    newFiles = Optional.absent();
    memoryLimit = Preconditions.checkNotNull(pReservedMemory);
    // Copied into an ImmutableSet, which keeps the caller's iteration order and is immune to later
    // changes of the caller's set.
    processorsToUse = ImmutableSet.copyOf(pProcessorsToUse);

    executorFiles = Maps.newHashMap();

    suppressCleanup = pSuppressCleanup;

    maxRunResultFiles = pMaxRunResultFiles;

    Path runExecutorFile = Paths.get(EXECUTOR_PATH);
    // Both the top-level wrapper and the benchmark files are looked up through the system class
    // loader, so they must be on the class path under these names.
    ByteSource runExecutor = Resources.asByteSource(ClassLoader.getSystemResource(EXECUTOR_NAME));


    executorFiles.put(runExecutorFile, runExecutor);

    for (String pathString : EXECUTOR_FILES) {
      Path tragetPath = BENCHMARK_PATH.resolve(pathString);
      ByteSource excutorFile =
          Resources.asByteSource(ClassLoader.getSystemResource(BENCHMARK_PATH + "/" + pathString));

      executorFiles.put(tragetPath, excutorFile);
    }
  }

  /**
   * Joins processor ids with commas, e.g. processors with ids 2 and 5 give "2,5"; an empty set
   * fails with IllegalArgumentException.
   */
  private String formatProcessorsToUse(Set<Processor> pProcessorsToUse) {
    Preconditions.checkArgument(!pProcessorsToUse.isEmpty(), "No processors assigned.");

    Iterable<String> processorIds =
        FluentIterable.from(pProcessorsToUse)
        .transform(ProcessorToProcessorIdFunction.INSTANCE)
        .transform(Functions.toStringFunction());

    String processorString = Joiner.on(',').join(processorIds);

    return processorString;
  }

  /**
   * Must be called once before any other instance method that needs the working directory; a
   * second call fails the state check even with a different base directory.
   */
  public synchronized void createProgramEnviroment(Path pBaseDir)
      throws FileNotAvailableException, IOException {

    Preconditions.checkState(!workingDir.isPresent(), "Program enviroment for %s is already created.", pBaseDir);
    Preconditions.checkArgument(Files.isDirectory(pBaseDir), "%s is not an directory.", pBaseDir);

    // If "tmp_<hash>" already exists, a nanosecond suffix is appended until the name is free, so
    // runs with equal hash codes do not share a directory.
    Path programWorkingDir =
        getUniquePathFromPrefix(pBaseDir, RUN_WORKING_DIR_PREFIX + run.hashCode());

    Files.createDirectories(programWorkingDir);

    logger.logf(Level.FINER, "Created directory %s for %s", programWorkingDir, run);

    workingDir = Optional.of(programWorkingDir);

    // The temporary directory name derives from the final working directory name, so a suffixed
    // working directory gets a matching suffixed temp directory.
    String suggestedTempDirName = programWorkingDir.getFileName().toString() + RUN_TEMP_DIR_POSTFIX;
    Path temporaryDir =
        getUniquePathFromPrefix(pBaseDir, suggestedTempDirName ).toAbsolutePath();
    Files.createDirectories(temporaryDir);

    logger.logf(Level.FINER, "Created temporary directory %s for %s.", temporaryDir, run);

    this.temporaryDir = Optional.of(temporaryDir);

    systemStdout = Optional.of(programWorkingDir.resolve(STANDARD_OUT));
    systemStderr = Optional.of(programWorkingDir.resolve(STANDARD_ERROR));

    // Inputs are linked before the execution directory and scripts are created; a script whose
    // target path is already taken by an input file makes Files.copy fail with
    // FileAlreadyExistsException.
    linkFilesToWorkingDirectory(programWorkingDir);


    String relativeExecutionDir = run.getRelativeProgramWorkingDirectory().getRelativePath();
    // The run supplies relative paths; resolveInsideDirectory rejects any that would leave the
    // working directory.
    executionDirectory = resolveInsideDirectory(programWorkingDir, relativeExecutionDir);
    Files.createDirectories(executionDirectory);

    workerResultFile =
        resolveInsideDirectory(programWorkingDir, run.getWorkerResultFile().getRelativePath());


    Path benchmarkPath = programWorkingDir.resolve(BENCHMARK_PATH);

    // Needed before copying, since the benchmark script targets sit in this subdirectory.
    Files.createDirectories(benchmarkPath);

    for (Path executorPath : executorFiles.keySet()) {

      Path targetPath = programWorkingDir.resolve(executorPath);

      try (InputStream source = executorFiles.get(executorPath).openStream();) {
        Files.copy(source, targetPath);
      }
    }
  }

  /**
   * Produces "python verifiercloud_runexecutor.py" followed by wrapper options and, after "--",
   * the run's own command; relies on fields set by createProgramEnviroment.
   */
  public synchronized String[] buildExecutorCommand() {

    ArrayList<String> command = Lists.newArrayList();

    command.add("python");

    command.add(EXECUTOR_PATH);

    if (DEBUG_RUNEXECUTOR) {
      command.add("--debug");
    } else {
      command.add("--quiet");
    }

    command.add("--dir");
    command.add(executionDirectory.toString());

    command.add("--output");
    command.add(workerResultFile.toString());

    long timeLimit = run.getLimitations().getTimeLimit().toSeconds();
    command.add("--timelimit");
    command.add(Long.toString(timeLimit));

    // The limit is the sum over all nodes, e.g. nodes 0 and 1 with 2 GiB each give a limit of 4
    // GiB in bytes.
    long memLimit = MemoryUnit.sum(memoryLimit.values()).toByte();
    command.add("--memlimit");
    command.add(Long.toString(memLimit));

    if (isNumaSupportAvailable) {
      // Only nodes with a non-zero reservation are listed, e.g. {0: 2 GiB, 1: 0} yields "0".
      Set<Integer> numaNodesToUse = Maps.filterValues(memoryLimit, MemoryIsNotZeroPredicate.INSTANCE).keySet();
      command.add("--memoryNodes");
      command.add(Joiner.on(',').join(numaNodesToUse));
    } else {
      // we don't have NUMA support, we only have one memory node and it must be zero
      Preconditions.checkArgument(memoryLimit.size() == 1);
      Preconditions.checkArgument(memoryLimit.containsKey(0));
    }

    Preconditions.checkState(!processorsToUse.isEmpty(), "No processors available.");

    command.add("--cores");
    command.add(formatProcessorsToUse(processorsToUse));

    // Separates wrapper options from the run's command, so the command's own arguments are not
    // read as wrapper options.
    command.add("--");
    command.addAll(run.getCommand());

    String[] result = new String[command.size()];
    result = command.toArray(result);

    logger.logf(Level.FINE, "cmdline for python-wrapper: '%s'", command);

    return result;
  }

  /**
   * Returns pParent/pName if free; otherwise retries with "_" plus System.nanoTime() until a
   * non-existing path is found.
   */
  private Path getUniquePathFromPrefix(Path pParent, String pName) {
    Path uniquePath = pParent.resolve(pName);

    while (Files.exists(uniquePath)) {

      uniquePath = pParent.resolve(pName + "_" + System.nanoTime());
    }
    return uniquePath;
  }

  private void linkFilesToWorkingDirectory(Path pWorkingDir) throws FileNotAvailableException, IOException {

    Map<CheckedFuture<Path, FileNotAvailableException>, FileAtRelativePath> futureFiles =
        getFileFutures();

    linkFilesToDirectory(pWorkingDir, futureFiles);

  }

  private void linkFilesToDirectory(
      Path pWorkingDir,
      Map<CheckedFuture<Path, FileNotAvailableException>, FileAtRelativePath> pFutureFiles) throws FileNotAvailableException, IOException
  {

    for (Map.Entry<CheckedFuture<Path, FileNotAvailableException>, FileAtRelativePath> entry : pFutureFiles
        .entrySet()) {

      CheckedFuture<Path, FileNotAvailableException> futureFile = entry.getKey();
      FileAtRelativePath fileAtRelativePath = entry.getValue();


      Path pathOfFile;
      // this call is blocking
      try {
        // Blocks until storage delivers the file; a timeout is reported as
        // FileNotAvailableException carrying the file's hash, while storage failures already
        // arrive as that exception.
        pathOfFile = futureFile.checkedGet(FILE_TIMEOUT.toSeconds(), TimeUnit.SECONDS);
      } catch (TimeoutException e) {
        throw new FileNotAvailableException(fileAtRelativePath.getFileHash(), e);
      }
      String relativeTarget = fileAtRelativePath.getRelativePathString();

      // Checked before any directory or link is created, so an escaping path leaves nothing
      // outside the working directory.
      Path relativeTargetPath = resolveInsideDirectory(pWorkingDir, relativeTarget);

        // create directories of relative target path, if not already existing.
      Files.createDirectories(relativeTargetPath.getParent());

      // link figured out path to target path
      Files.createLink(relativeTargetPath, pathOfFile);

      logger.logf(Level.FINEST,
          "Linked %s to path %s.",
          pathOfFile.getFileName(),
          relativeTargetPath);
    }

    logger.logf(Level.FINER, "Finished linking files for %s to %s", run, pWorkingDir);

  }

  /**
   * Normalizes both paths so ".." segments cannot escape, e.g. "a/../../x" under /base becomes /x
   * and is rejected; an absolute argument is accepted only if it lies inside the directory; the
   * returned path is the unnormalized pDir.resolve result.
   */
  private static Path resolveInsideDirectory(Path pDir, String pRelativePath) throws IOException {
    Path base = pDir.toAbsolutePath().normalize();
    Path resolved = base.resolve(pRelativePath).normalize();
    if (!resolved.startsWith(base)) {
      throw new IOException("Path " + pRelativePath + " is outside of directory " + pDir);
    }
    return pDir.resolve(pRelativePath);
  }

  /**
   * Asks storage for each input file up front, so downloads can proceed in parallel before
   * linkFilesToDirectory waits on them one by one.
   */
  private Map<CheckedFuture<Path, FileNotAvailableException>, FileAtRelativePath> getFileFutures() {
    Map<CheckedFuture<Path, FileNotAvailableException>, FileAtRelativePath> futureFiles =
        Maps.newHashMap();

    for (FileAtRelativePath fileAtRelativePath : run.getFileHierarchy()) {
      HashCode fileHashCode = fileAtRelativePath.getFileHash();

      CheckedFuture<Path, FileNotAvailableException> futureFile =
          workerFileStorage.getFile(fileHashCode);

      futureFiles.put(futureFile, fileAtRelativePath);
    }

    return futureFiles;
  }

  public synchronized Path getWorkingDir() {
    Preconditions.checkState(workingDir.isPresent(), "Program environment cleaned up or not created.");
    return workingDir.get();
  }

  public synchronized Path getStdoutFile() {
    Preconditions.checkState(workingDir.isPresent(), "Program environment cleaned up or not created.");
    return systemStdout.get();
  }

  public synchronized Path getStderrFile() {
    Preconditions.checkState(workingDir.isPresent(), "Program environment cleaned up or not created.");
    return systemStderr.get();
  }

  /**
   * Mutates the caller's map, pointing every variable in TEMP_DIR_SHELL_VARIABLES at the absolute
   * temporary directory.
   */
  public synchronized void updateEnvironment(Map<String, String> pEnvironment) {

    Preconditions.checkState(temporaryDir.isPresent(), "Program environment cleaned up or not created.");


    for (String variable : TEMP_DIR_SHELL_VARIABLES) {
      pEnvironment.put(variable, this.temporaryDir.get().toString());
    }

  }

  /**
   * Excludes the stdout and stderr files, the copied scripts and the linked inputs, then lets
   * DiffFileLister report the rest, limited by maxRunResultFiles.
   */
  public synchronized Iterable<FileAtRelativePath> getNewFiles() throws IOException, TooManyResultFilesException {
    Preconditions.checkState(workingDir.isPresent());
    if (newFiles.isPresent()) {
      return newFiles.get();
    }

    Set<Path> knownRelativePaths = Sets.newHashSet();

    ImmutableCollection<Optional<Path>> metaFiles = ImmutableList.of(systemStdout, systemStderr);

    Path absolutePathWorkingDir = getAbsoluteWorkingDirPath();

    // exclude all uninteresting Files
    for (Optional<Path> metafile : metaFiles) {
      if (metafile.isPresent()) {
        Path absolutePath = metafile.get().toAbsolutePath();
        // The stored paths may be relative to the process directory, so both sides are made
        // absolute before relativizing to get keys comparable with the other relative paths.
        Path relativePath = absolutePathWorkingDir.relativize(absolutePath);
        knownRelativePaths.add(relativePath);
      }
    }

    for (Path executorPath : executorFiles.keySet()) {
      knownRelativePaths.add(executorPath);
    }

    for (FileAtRelativePath file : run.getFileHierarchy()) {
      knownRelativePaths.add(Paths.get(file.getRelativePathString()));
    }

    // now they are excluded
    DiffFileLister diffFileLister = new DiffFileLister(getWorkingDir(), knownRelativePaths, maxRunResultFiles);

    newFiles = Optional.of(diffFileLister.getNewFiles());

    return newFiles.get();
  }

  private Path getAbsoluteWorkingDirPath() {
    // get absolute working dir to ensure that absolute paths are derived from this dir
    Preconditions.checkState(workingDir.isPresent(), "No working directory exists.");
    Path absolutePathWorkingDir = workingDir.get().toAbsolutePath();
    return absolutePathWorkingDir;
  }

  /**
   * Serves only files reported by getNewFiles, looked up by content hash, and reads them relative
   * to the working directory.
   */
  public synchronized FileContent getNewFile(HashCode pFileHash) throws IOException, FileNotAvailableException {
    Preconditions.checkState(workingDir.isPresent());

    FileAtRelativePath file = getNewFileAtRelativePathOrFail(pFileHash);

    Path filePath = getWorkingDir().resolve(file.getRelativePathString());

    return FileUtils.getFileContent(filePath);
  }

  private FileAtRelativePath getNewFileAtRelativePathOrFail(HashCode pFileHash)
      throws IOException, FileNotAvailableException {

    Iterable<FileAtRelativePath> actualNewFiles;
    try {
      actualNewFiles = getNewFiles();
    } catch (TooManyResultFilesException e) {
      throw new FileNotAvailableException(pFileHash, e);
    }

    // Linear search that returns the first file with the hash, so of two new files with equal
    // content only one is reachable.
    for (FileAtRelativePath farp : actualNewFiles) {

      if (farp.getFileHash().equals(pFileHash)) {
        return farp;
      }
    }
    throw new FileNotAvailableException(pFileHash, "File does not belong to a new file.");
  }

  public int getExitCode() throws IOException {
    // Integer.parseInt throws NumberFormatException if the stdout file has no "exitcode" line,
    // since the map then yields null.
    String asString = getRunInfo().get("exitcode");
    return Integer.parseInt(asString);
  }

  public TimeInterval getWallTime() throws IOException {
    // The wrapper writes seconds with a trailing "s", e.g. "12.5s" becomes 12.5 and then
    // 12,500,000,000 ns.
    String asString = getRunInfo().get("walltime").replace("s", "");
    Double asDouble = Double.parseDouble(asString);
    // turn it in nanoseconds, to lose no precision. this is more than 27 hours, so no problem
    // with byte size will be encountered.
    Long nanoSeconds = (long) (asDouble * 1e9);
    return TimeInterval.nanoseconds(nanoSeconds);
  }

  /**
   * Re-reads and re-parses the stdout file on each call, so it reflects the file's content at call
   * time.
   */
  public synchronized ImmutableMap<String, String> getRunInfo() throws IOException {
    File file = getStdoutFile().toFile();
    String content = com.google.common.io.Files.toString(file, Charsets.UTF_8);
    Map<String, String> runInfo = RUN_INFO_SPLITTER.split(content);

    return ImmutableMap.copyOf(runInfo);
  }

  /**
   * With suppressCleanup set this returns at once and leaves directories and state untouched;
   * otherwise a second call fails with IllegalStateException.
   */
  public synchronized void cleanUp() {
    if (suppressCleanup) {
      return;
    }

    Preconditions.checkState(workingDir.isPresent(), "Working directory already cleaned up or not created.");
    try {

      Path tmpWorkingDir = workingDir.get();
      recursivelyDeleteDirectory(tmpWorkingDir);

      logger.logf(Level.FINER,
          "Successfully deleted working dir %s for %s.",
          tmpWorkingDir,
          run);
    } catch (IOException e) {
      logger.logf(Level.WARNING,
          "Unable to delete dir %s belonging to %s: %s",
          workingDir.get(),
          run,
          e.getMessage());
    }

    // Reset even when deletion failed, since the failure is only logged; later getters then report
    // the environment as cleaned up.
    workingDir = Optional.absent();

    Preconditions.checkState(temporaryDir.isPresent(), "Temporary directory already cleaned up or not created.");
    try {
      Path tmpDir = temporaryDir.get();

      recursivelyDeleteDirectory(tmpDir);

      logger.logf(Level.FINER, "Successfully deleted temporary dir %s for %s.", tmpDir, run);
    } catch (IOException e) {
      logger.logf(Level.WARNING,
          "Unable to delete dir %s belonging to %s: %s",
          temporaryDir.get(),
          run,
          e.getMessage());
    }
    temporaryDir = Optional.absent();
  }

  private void recursivelyDeleteDirectory(Path pDir) throws IOException {

    // The message claims the directory is missing, but the check fails for any path that is not a
    // directory.
    Preconditions.checkArgument(Files.isDirectory(pDir), pDir + " does not exist");

    DirDeleter deleter = new DirDeleter(logger);
    Files.walkFileTree(pDir, deleter);

    // DirDeleter's walk may skip entries without throwing, so the directory still existing
    // afterwards is treated as failure.
    if (Files.isDirectory(pDir)) {
      throw new IOException("Unable to delete directory for unknown reason.");
    }
  }
}
