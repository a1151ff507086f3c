/*
 * Builds, caches and hands out the program files for each concrete revision of a tool kept in git.
 * The constructor turns configuration into build run limits, requirements and result filters, and
 * it sets up a soft-valued LoadingCache. That cache's loader checks out the revision and hashes
 * the matching files into the local file storage. If a build command is configured, the loader
 * also sends a build run to the master and adds its result files. initialize must be called once
 * before getProgramFiles; it starts background tasks that warm the cache for each configured
 * revision pattern, and cleanUp stops them and releases git and storage.
 */
package org.meldevio.verifiercloud.client.applications.webclient.program_files;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.hash.HashCode;
import com.google.common.util.concurrent.CheckedFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.lang.Thread.UncaughtExceptionHandler;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.meldevio.verifiercloud.client.applications.webclient.git_handling.GitManager;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.ImmutableSvnRevision;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnRevision;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnRevisionPattern;
import org.meldevio.verifiercloud.client.files.WebClientFileStorage;
import org.meldevio.verifiercloud.client.network.MasterConnection;
import org.meldevio.verifiercloud.client.network.exceptions.FileNotAvailableOnTheMaster;
import org.meldevio.verifiercloud.client.network.exceptions.InsufficientRightsException;
import org.meldevio.verifiercloud.client.network.exceptions.RunCanceledException;
import org.meldevio.verifiercloud.client.run_builders.RunCollectionCreationException;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageException;
import org.meldevio.verifiercloud.global.util.FileUtils;
import org.meldevio.verifiercloud.transportable.collections.DefaultRunCollection;
import org.meldevio.verifiercloud.transportable.collections.RunCollection;
import org.meldevio.verifiercloud.transportable.collections.SchedulingPriority;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.RelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.string_based.DefaultFileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.string_based.StringRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.tree_based.TreeFileHierarchyBuilder;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.RunBuilder;
import org.meldevio.verifiercloud.transportable.run.RunResult;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.Limitations;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.LimitationsBuilder;
import org.meldevio.verifiercloud.transportable.run.constraints.requirements.Requirements;
import org.meldevio.verifiercloud.transportable.run.constraints.requirements.RequirementsBuilder;
import org.meldevio.verifiercloud.transportable.run.filters.DisjunctiveFileFilter;
import org.meldevio.verifiercloud.transportable.run.filters.FileFilter;
import org.meldevio.verifiercloud.transportable.run.filters.PatternFileFilter;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

/**
 * This class maintains the mapping of {@link SvnRevision}s to {@link TreeFileHierarchyBuilder}s.
 * It will compute the {@link TreeFileHierarchyBuilder}s for each needed  {@link SvnRevision} before
 * client is started and caches one result for each {@link SvnRevision}. The result may be returned by calling
 * {@link org.meldevio.verifiercloud.client.applications.webclient.program_files.EagerProgramFilesProvider#getProgramFiles(SvnRevision)} multiple times.
 */
public class EagerProgramFilesProvider implements ProgramFilesProvider {

  /**
   * Renders the build run's information map as one "key: value" pair per line for the failure
   * message built in buildFailed.
   */
  private static final Joiner.MapJoiner RUN_INFORMATION_JOINER =
      Joiner.on('\n').withKeyValueSeparator(": ");

  /**
   * Path that every build run is told to write its worker output to; buildFailed looks for a
   * result file at this path and appends its content to the failure message.
   */
  private static final RelativePath OUTPUT_FILE = StringRelativePath.from("output.txt");

  /**
   * Placeholder that RevisionWildcardReplaceFunction replaces with the revision number in each
   * build command argument.
   */
  private static final String REVISION_WILDCARD = "${revision}";

  // initialized state information
  private final AtomicBoolean initialiezed = new AtomicBoolean(false);
  /**
   * Background threads that warm the cache; initialize shuts the pool down once all tasks are
   * queued, and cleanUp stops or awaits it.
   */
  private ExecutorService precomputationThreadPool;

  // Program File config
  private final ImmutableSet<SvnRevisionPattern> allUsedRevisions;
  /**
   * Glob patterns, relative to the checked-out tree, whose matches form the program files; a
   * pattern with no match makes the load fail.
   */
  private final ImmutableSet<String> requieredFilePatterns;

  // Build run config
  private final Optional<ImmutableList<String>> buildCommand;
  /**
   * Glob patterns for the files uploaded with the build run, expanded the same way as
   * requieredFilePatterns.
   */
  private final ImmutableSet<String> buildCommandRequieredFilePatterns;
  /**
   * Each configured result pattern as a wildcard filter; every filter must match at least one
   * result file of a finished build run.
   */
  private final ImmutableSet<FileFilter> buildCommandResultFiles;
  private final Limitations buildCommandLimitation;
  private final Requirements buildCommandRequirements;
  private final SchedulingPriority buildCommandSchedulingPriority;

  // utils
  private final WebClientFileStorage fileStorage;
  /**
   * Its monitor serializes checkouts, so a checked-out tree stays in place while its files are
   * hashed and the build run is assembled.
   */
  private final GitManager gitManager;
  /**
   * Sends the build run and fetches its result files; its connection state also holds back
   * precomputation and decides how cleanUp stops the pool.
   */
  private final MasterConnection masterConnection;
  private final Logger logger;

  // actual loading cache
  private final LoadingCache<ImmutableSvnRevision, TreeFileHierarchyBuilder> programFiles;


  /**
   * Validates and stores the configuration and derives the build run settings. The same core count
   * and memory size feed both the Limitations (together with the time limit) and the Requirements
   * (together with the CPU models). Result file strings become wildcard filters.
   */
  @Inject
  public EagerProgramFilesProvider(
      final @Named("allowedRevisionsAndBranches") ImmutableSet<SvnRevisionPattern> allUsedRevisions,
      final @Named("requiredFilePatterns") ImmutableSet<String> requieredFiles,
      final @Named("buildCommand") Optional<ImmutableList<String>> buildCommand,
      final @Named("buildCommandrequiredFilePatterns") ImmutableSet<String> buildCommandRequieredFiles,
      final @Named("buildCommandResultFiles") ImmutableSet<String> buildCommandResultFiles,
      final @Named("buildCommandTimeLimitation") TimeInterval buildRunTimeLimitation,
      final @Named("buildCommandMemoryRequirementLimitation") MemoryUnit buildRunMemoryRequirementLimitation,
      final @Named("buildCommandCoresLimitation") int buildRunCoresRequirementLimitation,
      final @Named("buildCommandCpuModels") ImmutableList<String> buildCommandCpuModels,
      final @Named("buildCommandSchedulingPriority") SchedulingPriority buildCommandSchedulingPriority,
      final WebClientFileStorage clientFileStorage,
      final MasterConnection masterConnection,
      final GitManager gitManager,
      final UncaughtExceptionHandler uncaughtExceptionHandler,
      final Logger logger) {

    this.allUsedRevisions = checkNotNull(allUsedRevisions);
    this.requieredFilePatterns = checkNotNull(requieredFiles);
    this.buildCommand = checkNotNull(buildCommand);
    this.buildCommandRequieredFilePatterns = checkNotNull(buildCommandRequieredFiles);
    this.buildCommandResultFiles = FluentIterable.from(buildCommandResultFiles)
        .transform(new StringToPatternFileFilterFunction())
        .toSet();
    this.buildCommandLimitation = LimitationsBuilder.from(buildRunTimeLimitation)
        .setMemoryLimit(buildRunMemoryRequirementLimitation)
        .setCoreLimit(buildRunCoresRequirementLimitation)
        .build();
    this.buildCommandRequirements = RequirementsBuilder.withProcessors(buildRunCoresRequirementLimitation)
        .setMemoryRequirements(buildRunMemoryRequirementLimitation)
        .setCpuRequirements(buildCommandCpuModels)
        .build();
    this.buildCommandSchedulingPriority = checkNotNull(buildCommandSchedulingPriority);
    this.fileStorage = checkNotNull(clientFileStorage);
    this.masterConnection = checkNotNull(masterConnection);
    this.gitManager = checkNotNull(gitManager);
    this.logger = checkNotNull(logger);

    // Daemon threads keep a pending precomputation from holding the JVM open, and uncaught errors
    // go to the injected handler; threads are named like EagerProgramFilesProvider-Initializer-0.
    ThreadFactoryBuilder tfb = new ThreadFactoryBuilder()
        .setDaemon(true)
        .setNameFormat(EagerProgramFilesProvider.class.getSimpleName() + "-Initializer-%d")
        .setUncaughtExceptionHandler(uncaughtExceptionHandler);

    // At most five revisions are precomputed at once; further tasks wait in the pool's queue.
    this.precomputationThreadPool = Executors.newFixedThreadPool(5, tfb.build());

    // The size bound grows with the configured patterns, e.g. 3 patterns allow 20 + 20 * 3 = 80
    // entries. A get for a key that is already loading waits for that load instead of starting a
    // second one.
    this.programFiles = CacheBuilder.newBuilder()
        .softValues() // lets the GC select values
        .maximumSize(20 + 20 * allUsedRevisions.size())
        .build(new CacheLoader<ImmutableSvnRevision, TreeFileHierarchyBuilder>() {

          @Override
          public TreeFileHierarchyBuilder load(ImmutableSvnRevision key) throws Exception {
            // A checked exception thrown here reaches callers of get wrapped in an
            // ExecutionException, which getProgramFiles and ProgramFilesPreComputer unwrap.
            return createFileHierarchyBuilder(key);
          }
        });
  }

  /**
   * Turns a configured result file string into a wildcard PatternFileFilter; a null string fails
   * with NullPointerException.
   */
  private static class StringToPatternFileFilterFunction implements Function<String, FileFilter> {

    @Override
    public FileFilter apply(String input) {
      return PatternFileFilter.forWildcardPattern(checkNotNull(input));
    }
  }

  /**
   * Produces the file hierarchy for one revision as the cache loader. The checkout, the start of
   * the build run and the hashing of the required files all happen under the GitManager lock. Both
   * the build files and the program files are read from the checked-out working tree, which the
   * next checkout would replace. Only the wait for the build result is done outside the lock, so
   * other revisions can be checked out meanwhile.
   */
  private TreeFileHierarchyBuilder createFileHierarchyBuilder(final ImmutableSvnRevision revision)
      throws GitAPIException,
             IOException,
             RunCollectionCreationException,
             InterruptedException,
             BuildFailedException {

    this.logger.logf(Level.FINE, "Creating program file hierarchy for %s.", revision);
    // Stays null unless a build command is configured, and it is only read in that case.
    CheckedFuture<RunResult, RunCanceledException> buildResultFuture = null;
    final TreeFileHierarchyBuilder programFileHierarchyBuilder;

    // protect GitManager from concurrent use
    synchronized(this.gitManager) {

      // Thread.interrupted clears the flag and turns an interrupt, such as one from shutdownNow in
      // cleanUp, into an InterruptedException before the costly checkout; ProgramFilesPreComputer
      // recognises it as the root cause.
      if (Thread.interrupted()) {
        throw new InterruptedException();
      }

      final Path toolBasePath = this.gitManager.checkOut(revision);

      if (this.buildCommand.isPresent()) {
        this.logger.logf(Level.FINER, "Creating build run for %s.", revision);
        buildResultFuture = startBuildRun(toolBasePath, revision);
      }

      programFileHierarchyBuilder = new TreeFileHierarchyBuilder();

      this.logger.logf(Level.FINER, "Hashing program files for %s.", revision);
      addFilesToFileHierachyBuilder(
          programFileHierarchyBuilder,
          this.requieredFilePatterns,
          toolBasePath);

    } // sync end

    if (this.buildCommand.isPresent()) {
      this.logger.logf(Level.FINER, "Waiting for build result of %s.", revision);
      // Blocks until the build run finishes; a failed build makes the whole load fail, so nothing
      // is cached for this revision.
      addBuildResultFiles(buildResultFuture, programFileHierarchyBuilder);
    }
    this.logger.logf(Level.FINE, "Created file hierarchy for %s successfully.", revision);
    return programFileHierarchyBuilder;
  }

  /**
   * Uploads the files matching buildCommandRequieredFilePatterns together with the build command,
   * with its revision placeholder filled in, as a collection of one run. It returns the future for
   * that run's result. The run returns result files matching any configured result pattern and
   * writes worker output to OUTPUT_FILE.
   */
  private CheckedFuture<RunResult, RunCanceledException> startBuildRun(Path toolBasePath,
      ImmutableSvnRevision revision)
      throws IOException,
             RunCollectionCreationException {

    final TreeFileHierarchyBuilder fileHierarchyBuilder = new TreeFileHierarchyBuilder();

    this.logger.logf(Level.FINER, "Hashing build files for %s.", revision);
    addFilesToFileHierachyBuilder(
        fileHierarchyBuilder,
        this.buildCommandRequieredFilePatterns,
        toolBasePath);

    DisjunctiveFileFilter resultFilePattern = new DisjunctiveFileFilter(
        this.buildCommandResultFiles);
    int revisionNumber = revision.getRevisionNumber();

    // Each argument gets its placeholder replaced, e.g. "make REV=${revision}" for revision 1234
    // becomes "make REV=1234".
    List<String> buildCommandWithRevision = FluentIterable.from(this.buildCommand.get())
        .transform(new RevisionWildcardReplaceFunction(revisionNumber))
        .toList();

    Run buildRun = RunBuilder.forCommand(buildCommandWithRevision)
        .addFiles(fileHierarchyBuilder.build())
        .setLimitations(this.buildCommandLimitation)
        .setOutputFilePattern(resultFilePattern)
        .setDescription("Webclient build run.")
        .setWorkerResultFile(OUTPUT_FILE)
        .build();

    final RunCollection buildCommandRunCollection = DefaultRunCollection
        .forRuns(Lists.newArrayList(buildRun))
        .setInitialPriority(this.buildCommandSchedulingPriority)
        .setRequirements(this.buildCommandRequirements)
        .setName("Webclient build run.")
        .build();

    this.logger.logf(Level.FINER, "Sending build command for %s.", revision);
    try {
    // The collection holds exactly one run, so the first future is its result; a rights error is
    // rethrown as RunCollectionCreationException so getProgramFiles passes it on unchanged.
    return this.masterConnection.sendRunCollection(buildCommandRunCollection, false).get(0);
    } catch (InsufficientRightsException e) {
      throw new RunCollectionCreationException(e);
    }
  }


  @SuppressWarnings("NullableProblems")
  private static final class RevisionWildcardReplaceFunction implements Function<String, String> {

    private final int revision;

    public RevisionWildcardReplaceFunction(int revision) {
      this.revision = revision;
    }

    @Override
    @SuppressFBWarnings("NP")
    public String apply(String input) {
      // Replaces every occurrence of the placeholder with the decimal revision number; an argument
      // without it is returned unchanged.
      return input.replace(REVISION_WILDCARD, Integer.toString(this.revision));
    }
  }

  /**
   * Expands each pattern against the checked-out tree and lists every file under each match
   * recursively. Each file is hashed, pushed to storage and added at its path relative to
   * toolBasePath. A pattern that matches nothing throws RunCollectionCreationException, so a
   * missing required file fails the load instead of yielding an incomplete hierarchy.
   */
  private void addFilesToFileHierachyBuilder(
      TreeFileHierarchyBuilder programFileHierarchyBuilder,
      ImmutableSet<String> requieredFilePatterns,
      Path toolBasePath)
      throws IOException,
             RunCollectionCreationException {

    for (String requieredPathPattern: requieredFilePatterns) {

      Iterable<Path> requieredPaths = expandPattern(requieredPathPattern, toolBasePath);

      if (FluentIterable.from(requieredPaths).isEmpty()) {
        throw new RunCollectionCreationException(
            "No files for pattern " + requieredPathPattern + " found.");
      }

      for (Path requieredPath: requieredPaths) {

        // A matched directory contributes all files below it, which is why expandPattern stops at
        // the directory itself.
        List<Path> allRequieredFiles = FileUtils.recursiveFileList(requieredPath);

        for (Path requieredFile : allRequieredFiles) {
          FileAtRelativePath fileAtRelativePath =
              getFileAtRelativePathFromPath(requieredFile, toolBasePath);

          programFileHierarchyBuilder.addProgramFiles(fileAtRelativePath);
        }
      }
    }
  }


  private Iterable<Path> expandPattern(String pathPattern, final Path basePath)
      throws IOException {

    final List<Path> result = Lists.newArrayList();
    final PathMatcher pathMatcher = FileSystems.getDefault().getPathMatcher("glob:" + pathPattern);

    Files.walkFileTree(
        basePath,
        ImmutableSet.of(FileVisitOption.FOLLOW_LINKS),
        Integer.MAX_VALUE,
        new FileVisitor<Path>() {

      @Override
      public FileVisitResult postVisitDirectory(Path dir, IOException exc)
          throws IOException {

        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
          throws IOException {

        // Matching on the relative path keeps patterns independent of where the tree is checked
        // out.
        Path relativePath = basePath.relativize(dir);

        if (pathMatcher.matches(relativePath)) {
          result.add(dir);

          // skip subtree,
          return FileVisitResult.SKIP_SUBTREE;
        }

        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
          throws IOException {

        Path relativePath = basePath.relativize(file);

        if (pathMatcher.matches(relativePath)) {
          result.add(file);
        }

        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFileFailed(Path file, IOException e)
          throws IOException {

        // A file that cannot be read ends the walk with its exception, so the load fails.
        EagerProgramFilesProvider.this.logger.logf(
            Level.SEVERE,
            "Cannot expand %s at %s: %s ",
            pathPattern,
            file,
            e.getMessage());
        throw e;
      }
    });

    return result;
  }


  /**
   * Waits for the build run, then requires a clean finish and at least one result file per
   * configured result filter. Each matching file is added to the hierarchy at its relative path,
   * and its content is fetched from the master into the local file storage, next to the program
   * files pushed in getFileAtRelativePathFromPath. Cancellation and fetch errors become
   * BuildFailedException.
   */
  private void addBuildResultFiles(
      CheckedFuture<RunResult, RunCanceledException> buildResultFuture,
      TreeFileHierarchyBuilder programFileHierarchyBuilder)
      throws BuildFailedException {

    RunResult buildCommandRunResult;
    try {
      buildCommandRunResult = buildResultFuture.checkedGet();
    } catch (RunCanceledException e) {
      throw new BuildFailedException(e);
    }

    this.logger.logf(Level.FINE, "Received build result.");

    // A killed run or a non-zero exit code ends here, since buildFailed always throws.
    if (buildCommandRunResult.wasKilled() || buildCommandRunResult.getExitCode() != 0) {
      buildFailed(buildCommandRunResult);
    }

    for (FileFilter requieredPath: this.buildCommandResultFiles) {
      boolean fileFound = false;

      for (FileAtRelativePath resultFile: buildCommandRunResult.getResultFiles()) {

        if (requieredPath.isFileMatched(resultFile)) {
          programFileHierarchyBuilder.addProgramFiles(resultFile);
          fileFound = true;

          try {
            FileContent resultFileContent =
                this.masterConnection.getResultFile(resultFile.getFileHash()).get();
            this.fileStorage.pushFile(resultFileContent);
          } catch (InterruptedException | ExecutionException | IOException e) {
            throw new BuildFailedException(e);
          }
        }
      }

      // A filter that matched no result file fails the build even when the exit code was 0.
      if (!fileFound) {
        buildFailed(buildCommandRunResult);
      }
    }
  }

  /**
   * Always throws. The message holds the exit code, the kill flag, the run information, the result
   * file list, the worker host name and the warnings, and then the content of output.txt if the
   * run returned one, or nothing in that place if it did not. A failure to fetch that file is
   * thrown instead.
   */
  private void buildFailed(RunResult buildCommandRunResult) throws BuildFailedException {
    String output = "";

    for (FileAtRelativePath resultFile: buildCommandRunResult.getResultFiles()) {

      if (resultFile.getRelativePath().equals(OUTPUT_FILE)) {
        FileContent outputContent;
        try {
          outputContent = this.masterConnection
              .getResultFile(resultFile.getFileHash())
              .checkedGet();
        } catch (FileNotAvailableOnTheMaster e) {
          throw new BuildFailedException(e);
        }
        output = outputContent.getContent();
        break;
      }
    }

    throw new BuildFailedException(
        "Build command failed:\n" +
            "Exit code: " + buildCommandRunResult.getExitCode() + "\n" +
            "Was killed by cloud: " + buildCommandRunResult.wasKilled() + "\n" +
            RUN_INFORMATION_JOINER.join(buildCommandRunResult.getRunInformation()) + "\n" +
            "Result files: " + buildCommandRunResult.getResultFiles() + "\n" +
            "Worker: " + buildCommandRunResult.getHostInformation().getHostname() + " \n" +
            buildCommandRunResult.getWarnings().getContent() + "\n" +
            "\n" +
            output);
  }

  /**
   * Hashes and pushes a regular file into the file storage and pairs the hash with its path
   * relative to baseDir, e.g. /repo/bin/tool under /repo gives "bin/tool". A missing file or a
   * directory throws IOException, and a normalized path outside baseDir fails the checkState.
   */
  private FileAtRelativePath getFileAtRelativePathFromPath(Path path, Path baseDir)
      throws IOException {

    if (!Files.exists(path) || !Files.isRegularFile(path)) {
      throw new IOException("File " + path.toAbsolutePath() + " does not exist.");
    }

    HashCode fileHash = this.fileStorage.pushFile(path.toAbsolutePath().normalize());

    Path absolutePath = path.toAbsolutePath().normalize();
    Path absoluteBaseDir = baseDir.toAbsolutePath().normalize();

    checkState(absolutePath.startsWith(absoluteBaseDir), "%s should start with %s",
        absolutePath, absoluteBaseDir);

    String relativePath = absoluteBaseDir.relativize(absolutePath).toString();

    return new DefaultFileAtRelativePath(fileHash, relativePath);
  }

  /**
   * Must be called exactly once, before getProgramFiles. Git and file storage are initialised
   * before any task is queued, because the tasks check out revisions and push files. One task is
   * queued per revision pattern, for the revision that pattern names for precomputing. shutdown
   * then only refuses new submissions, and queued tasks still run.
   */
  @Override
  public void initialize()
      throws IOException,
             GitAPIException,
             PermanentStorageException {

    // ensure that this method is called only once and only once it is called
    checkState(!this.initialiezed.getAndSet(true));

    this.gitManager.initilize();
    this.fileStorage.initialize();

    // do computation for current revision in background
    for (SvnRevisionPattern revisionPattern: this.allUsedRevisions) {
      SvnRevision revision = revisionPattern.getRevisionForPreComputing();
      this.precomputationThreadPool.submit( new ProgramFilesPreComputer(revision));
    }
    this.precomputationThreadPool.shutdown();
  }

  /**
   * Warms the cache for one revision in the background. It resolves the revision to a concrete one
   * under the GitManager lock, then loads it through the cache, so a later getProgramFiles for the
   * same revision gets the stored result or waits for the running load. Failures are only logged.
   */
  private final class ProgramFilesPreComputer implements Runnable {

    private SvnRevision revision;

    public ProgramFilesPreComputer(SvnRevision revision) {
      this.revision = checkNotNull(revision);
    }

    @Override
    public void run() {
      // if there is a buildCommand we have to wait until the connection is established
      while (EagerProgramFilesProvider.this.buildCommand.isPresent()
          && !EagerProgramFilesProvider.this.masterConnection.isConnected()) {
        try {
          // Polls once per second, because a build run can only be sent over an established
          // connection; an interrupt ends the task without loading.
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          // someone else wanted to stop the client ...
          return;
        }
      }

      EagerProgramFilesProvider.this.logger.logf(Level.INFO,
          "Precomputing program files for revision %s.", this.revision);

      ImmutableSvnRevision immutableRevision;
      try {
        // sync on git to avoid conflicts between parallel start of git
        // operations and the process of building the run collection
        synchronized (EagerProgramFilesProvider.this.gitManager) {
          immutableRevision = this.revision.getCurrentRevision(gitManager);
        }
      } catch (IOException | RefNotFoundException e) {
        // A revision that cannot be resolved is skipped here; getProgramFiles resolves it again
        // when it is requested.
        EagerProgramFilesProvider.this.logger.logf(Level.WARNING, e,
            "Could not precompute file hierachy for %s: %s", this.revision, e.getMessage());
        return;
      }

      try {
        EagerProgramFilesProvider.this.programFiles.get(immutableRevision);
      } catch (ExecutionException e) {
        // The interrupt may be wrapped several times, so the root cause is tested rather than the
        // direct cause; an interrupt is logged at INFO, anything else at WARNING.
        Throwable cause = Throwables.getRootCause(e);
        if (cause instanceof InterruptedException) {
          EagerProgramFilesProvider.this.logger.logf(Level.INFO,
                  "File hierachy precomputing for revisions %s was interrrupted.", this.revision);
        } else {
          EagerProgramFilesProvider.this.logger.logf(Level.WARNING, e,
              "Could not precompute file hierachy for %s.", this.revision);
        }
      }

    }
  }

  /**
   * Stops precomputation and releases git and the file storage. It requires a prior initialize and
   * resets the flag, so getProgramFiles called afterwards fails its checkState.
   */
  @Override
  public void cleanUp() {
    // make sure cleanup is only called if initialize was called before
    checkState(this.initialiezed.getAndSet(false));

    if (this.masterConnection.isConnected()) {
      // wait with shutdown until background tasks are completed
      this.precomputationThreadPool.shutdown();
    } else {
      // stop background tasks at once
      this.precomputationThreadPool.shutdownNow();
    }

    // wait for all precomputing tasks to finish
    try {
      // Cleanup goes on after one minute whether or not the tasks finished, and an interrupt while
      // waiting interrupts the remaining tasks.
      this.precomputationThreadPool.awaitTermination(1, TimeUnit.MINUTES);
    } catch (InterruptedException e) {
      this.precomputationThreadPool.shutdownNow();
    }

    this.gitManager.cleanUp();

    try {
      this.fileStorage.cleanup();
    } catch (IOException e) {
      this.logger.logf(Level.WARNING, "Cannot cleanup the filesorage: %s.", e.getMessage());
    }
  }

  /**
   * Resolves the revision to a concrete one and returns its cached hierarchy, loading it on first
   * request or waiting for a precomputation in progress. Load failures arrive wrapped.
   * RunCollectionCreationException and RefNotFoundException are rethrown as they are, and any
   * other cause, such as an IOException, is wrapped in a RunCollectionCreationException. A failed
   * load is not cached, so a later call tries again.
   */
  @Override
  public TreeFileHierarchyBuilder getProgramFiles(SvnRevision revision)
      throws RunCollectionCreationException,
             RefNotFoundException {
    checkState(this.initialiezed.get());

    this.logger.logf(Level.FINE, "Getting program files for revision %s.", revision);

    ImmutableSvnRevision immutableRevision;
    try {
      immutableRevision = revision.getCurrentRevision(this.gitManager);
    } catch (IOException e) {
      throw new RunCollectionCreationException(e);
    }

    try {
      return this.programFiles.get(immutableRevision);
    } catch (ExecutionException e) {

      // If an exception was thrown the computation failed.
      Throwable cause = e.getCause();

      if (cause instanceof RunCollectionCreationException) {
        throw (RunCollectionCreationException)cause;
      }

      if (cause instanceof RefNotFoundException) {
        throw (RefNotFoundException)cause;
      }

      throw new RunCollectionCreationException(e);
    }
  }

  /**
   * Counts the entries the cache still holds; soft values may be dropped by the GC, which shrinks
   * it.
   */
  @VisibleForTesting
  protected long getCacheSize() {
    return this.programFiles.size();
  }
}
