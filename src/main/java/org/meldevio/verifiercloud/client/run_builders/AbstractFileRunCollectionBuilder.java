/*
 * Gathers program files and input files, uploads each through the client file storage to get its
 * hash, and assembles a RunCollection of runs built by a subclass. Callers add program files (kept
 * only if the path filter accepts them) and input files grouped under a command, may set a name
 * and priority, then call createRunCollection. That method hashes program files in parallel and
 * loads them into one file hierarchy builder. It then builds one run per command and argument-file
 * list in parallel, waiting on each future in submission order. The add methods fill plain maps
 * that the pool tasks later read.
 */
package org.meldevio.verifiercloud.client.run_builders;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.google.common.hash.HashCode;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.meldevio.verifiercloud.client.files.ClientFileStorage;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.util.FileUtils;
import org.meldevio.verifiercloud.transportable.collections.DefaultRunCollection;
import org.meldevio.verifiercloud.transportable.collections.RunCollection;
import org.meldevio.verifiercloud.transportable.collections.SchedulingPriority;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileHierarchy;
import org.meldevio.verifiercloud.transportable.file_hierarchy.string_based.DefaultFileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.tree_based.TreeFileHierarchyBuilder;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.constraints.requirements.Requirements;

public abstract class AbstractFileRunCollectionBuilder implements
    RunCollectionBuilder<RunCollectionCreationException> {

  private final Logger logger;
  private final ClientFileStorage clientFileStorage;
  private final Requirements requirements;
  /**
   * Map from program file to the path relative to which the file is defined.
   */
  private final Map<Path, Path> programFiles;

  /**
   * Map from argument file to the path relative to which the file is defined.
   */
  private final Map<Path, Path> argumentFiles;

  /**
   * Set multimap from Lists of commands to Lists of Arguments.
   * The inner List of Arguments is only of size 1 for input files that were
   * added via {@link #addInputFiles(List, Path, Path)}.
   */
  private final SetMultimap<List<String>, List<Path>> commandArgumentFileSetMap;

  /**
   * Applied only by addProgramFiles; input files are never filtered.
   */
  private final PathFilter programFilesFilter;
  /**
   * Shared by program-file hashing and run creation in createRunCollection.
   */
  private final ExecutorService threadPool;

  /**
   * Stays absent unless setName is called; when absent, no name is given to the collection
   * builder.
   */
  private Optional<String> name = Optional.absent();
  private SchedulingPriority priority = SchedulingPriority.LOW;

  public AbstractFileRunCollectionBuilder(Requirements requirements, ClientFileStorage clientFileStorage, PathFilter programFilesFilter, Logger logger) {
    this.requirements = Preconditions.checkNotNull(requirements);
    this.clientFileStorage = Preconditions.checkNotNull(clientFileStorage);
    this.programFilesFilter = Preconditions.checkNotNull(programFilesFilter);

    this.programFiles = Maps.newHashMap();
    this.argumentFiles = Maps.newHashMap();
    this.commandArgumentFileSetMap = HashMultimap.create();
    this.logger = Preconditions.checkNotNull(logger);

    // Daemon threads keep the pool from preventing JVM exit. There is at most one thread per
    // available processor, and idle threads time out.
    ThreadFactoryBuilder tb = new ThreadFactoryBuilder().setNameFormat(getClass().getSimpleName() + "-pool-%d").setDaemon(true);
    int availableProcessors = Runtime.getRuntime().availableProcessors();
    // Equal core and maximum sizes with an unbounded queue mean that, on an 8-processor machine, a
    // ninth pending task waits in the queue instead of starting a new thread.
    ThreadPoolExecutor pool = new ThreadPoolExecutor(availableProcessors, availableProcessors, 60L, TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>(), tb.build());
    pool.allowCoreThreadTimeOut(true);
    threadPool = pool;
  }

  /**
   * Expands a directory into all files below it, keeps those the filter accepts and records the
   * base directory for each, overwriting an earlier entry for the same file; if the filter rejects
   * every file, nothing is added and no error is raised.
   */
  public void addProgramFiles(Path file, final Path relativeBaseDirectory) throws IOException {
    List<Path> allFiles = getAllFiles(Preconditions.checkNotNull(file), Preconditions.checkNotNull(relativeBaseDirectory));
    for (Path fileToAdd : allFiles) {
      if (programFilesFilter.isPathMatched(fileToAdd)) {
        programFiles.put(fileToAdd, relativeBaseDirectory);
      }
    }
  }

  /**
   * Each file becomes its own one-element list, so a directory holding three files yields three
   * runs for this command; since the multimap holds sets, adding the same file under the same
   * command again adds no run.
   */
  protected void addInputFiles(List<String> command, Path file, Path relativeBaseDirectory) throws IOException {
    List<Path> allFiles = getAllFiles(file, relativeBaseDirectory);
    for (Path fileToAdd : allFiles) {
      List<Path> listOfFiles = Lists.newArrayListWithCapacity(1);
      listOfFiles.add(fileToAdd);
      commandArgumentFileSetMap.put(command, listOfFiles);

      argumentFiles.put(fileToAdd, relativeBaseDirectory);
    }
  }

  /**
   * All files found under all given paths form a single list, so this call yields exactly one run
   * for the command.
   */
  protected void addInputFiles(List<String> command, List<Path> paths, Path relativeBaseDirectory) throws IOException {
    List<Path> files = Lists.newArrayList();
    for (Path path : paths) {
      files.addAll(getAllFiles(path, relativeBaseDirectory));
    }

    for (Path fileToAdd : files) {
      Path previous = argumentFiles.put(fileToAdd, relativeBaseDirectory);
      // A file shared between several calls must keep the same base directory, otherwise this
      // fails with IllegalStateException.
      Preconditions.checkState(previous == null || previous.equals(relativeBaseDirectory));
    }

    commandArgumentFileSetMap.put(command, files);
  }

  public void setName(String name) {
    Preconditions.checkNotNull(name);
    this.name = Optional.of(name);
  }

  /**
   * Requires that the file exists, that the base is a directory and that the file lies under it;
   * returns the file itself, or every file found below a directory.
   */
  private List<Path> getAllFiles(Path file, Path relativeBaseDirectory) throws IOException {
    Preconditions.checkNotNull(file);
    Preconditions.checkArgument(Files.exists(file), "File does not exist: %s", file);
    Preconditions.checkNotNull(relativeBaseDirectory);
    Preconditions.checkArgument(Files.isDirectory(relativeBaseDirectory));
    Preconditions.checkArgument(isParentOf(relativeBaseDirectory, file), "%s is not a child of %s", file, relativeBaseDirectory);

    List<Path> allFiles = Lists.newArrayList();
    if (Files.isDirectory(file)) {
      allFiles.addAll(FileUtils.recursiveFileList(file));
    } else {
      allFiles.add(file);
    }
    // An empty directory yields no files and is reported as FileNotFoundException.
    if (allFiles.isEmpty()) {
      throw new FileNotFoundException(file + " is not a valid file.");
    }
    return allFiles;
  }

  /**
   * Path.startsWith compares whole name elements, so /a/bc is not under /a/b; paths are not
   * normalized here, so /a/b/../c passes, but getFileAtRelativePathFromPath checks again after
   * normalizing.
   */
  private static boolean isParentOf(Path dir, Path sub) {
    Path parentPath = dir.toAbsolutePath();
    Path path = sub.toAbsolutePath();
    return path.startsWith(parentPath);
  }

  /**
   * Submits one task per program file and collects results in submission order; the first failed
   * or interrupted wait aborts with RunCollectionCreationException while the remaining tasks keep
   * running.
   */
  private Iterable<FileAtRelativePath> hashProgramFiles() throws RunCollectionCreationException {
    List<FileAtRelativePath> result = Lists.newArrayListWithCapacity(programFiles.size());
    List<Future<FileAtRelativePath>> futures = Lists.newArrayListWithCapacity(programFiles.size());
    for (final Path programFile : programFiles.keySet()) {
      Future<FileAtRelativePath> future = threadPool.submit(new Callable<FileAtRelativePath>() {
        @Override
        public FileAtRelativePath call() throws Exception {
          return getFileAtRelativePathFromPath(programFile, programFiles.get(programFile));
        }
      });
      futures.add(future);
    }
    for (Future<FileAtRelativePath> future : futures) {
      try {
        FileAtRelativePath file = future.get();
        result.add(file);
      } catch (InterruptedException | ExecutionException e) {
        throw new RunCollectionCreationException(e);
      }
    }
    return result;
  }
  

  public void setPriority(SchedulingPriority priority) {
    this.priority = Preconditions.checkNotNull(priority);
  }

  @Override
  public RunCollection createRunCollection() throws RunCollectionCreationException {
    // At least one input file is required; program files may be empty.
    Preconditions.checkState(!argumentFiles.isEmpty(), "There are no input files.");

    // in parallel
    logger.logf(Level.FINE, "Hashing files.");
    Iterable<FileAtRelativePath> hashedProgramFiles = hashProgramFiles();

    List<Future<Run>> runFutures = Lists.newArrayList();

    logger.logf(Level.FINE, "Adding program files.");
    final TreeFileHierarchyBuilder fileHierarchyBuilder = new TreeFileHierarchyBuilder();
    fileHierarchyBuilder.addProgramFiles(hashedProgramFiles);

    logger.logf(Level.FINE, "Creating runs.");
    // in parallel
    for (final List<String> command : commandArgumentFileSetMap.keySet()) {
      for (final List<Path> paths : commandArgumentFileSetMap.get(command)) {
        Future<Run> runFuture = threadPool.submit(new Callable<Run>() {

          @Override
          public Run call() throws Exception {
            List<FileAtRelativePath> relativeArgumentFiles = Lists.newArrayList();
            for (Path path : paths) {
              // Every path here was recorded in argumentFiles by an addInputFiles call, which
              // supplies its base directory.
              FileAtRelativePath relativeArgumentFile = getFileAtRelativePathFromPath(path, argumentFiles.get(path));
              relativeArgumentFiles.add(relativeArgumentFile);
            }
            FileHierarchy fileHierarchy = fileHierarchyBuilder.buildForAgrumentFiles(relativeArgumentFiles);
            Run run = createRun(command, relativeArgumentFiles, fileHierarchy);
            return run;
          }
        });
        runFutures.add(runFuture);
      }
    }
    List<Run> runs = Lists.newArrayList();
    // Runs are collected in submission order; a single failing task aborts the whole collection.
    for (Future<Run> future : runFutures) {
      try {
        Run run = future.get();
        runs.add(run);
      } catch (InterruptedException | ExecutionException e) {
        throw new RunCollectionCreationException(e);
      }
    }

    DefaultRunCollection.DefaultRunCollectionBuilder builder = DefaultRunCollection.forRuns(runs);
    builder.setInitialPriority(priority);
    builder.setRequirements(requirements);
    if (name.isPresent()) {
      builder.setName(name.get());
    }

    return builder.build();
  }

  /**
   * Invoked on pool threads, so several calls can run at the same time.
   */
  protected abstract Run createRun(List<String> command, List<FileAtRelativePath> arguments, FileHierarchy fileHierarchy);

  /**
   * Rejects missing or non-regular files, pushes the file to client storage to get its hash, and
   * pairs the hash with the path relative to the normalized base; for example, base /work and file
   * /work/src/a.c give src/a.c. An IOException keeps only its message.
   */
  protected FileAtRelativePath getFileAtRelativePathFromPath(Path path, Path baseDir) throws RunCollectionCreationException {

    if (!Files.exists(path) || !Files.isRegularFile(path)) {
      throw new RunCollectionCreationException("File " + path.toAbsolutePath() + " does not exist.");
    }

    HashCode fileHash;
    try {
      fileHash = clientFileStorage.pushFile(path.toAbsolutePath().normalize());
     
    } catch (IOException e) {
      throw new RunCollectionCreationException(e.getMessage());
    }

    Path absolutePath = path.toAbsolutePath().normalize();
    Path absoluteBaseDir = baseDir.toAbsolutePath().normalize();
    Preconditions.checkState(absolutePath.startsWith(absoluteBaseDir), "%s should start with %s", absolutePath, absoluteBaseDir);
    String relativePath = absoluteBaseDir.relativize(absolutePath).toString();

    return new DefaultFileAtRelativePath(fileHash, relativePath);
  }

  protected Logger getLogger() {
    return logger;
  }
}
