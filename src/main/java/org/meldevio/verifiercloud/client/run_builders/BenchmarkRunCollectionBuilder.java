/*
 * Turns tab-separated run definition lines into a run collection whose name is "benchmark_" plus a
 * timestamp. createRunCollection first registers the program files under each tool path. It then
 * reads the lines as blocks: a head line gives the run count, the time limit, the memory limit and
 * an optional core limit, and that many run lines follow, each holding a command, an output file
 * and input files. Each command, wrapped as a one-element list, is the shared key into maps of
 * limitations and output paths, which createRun reads by the same key. getRunToOutputFileNameMap
 * copies what createRun recorded, so it is empty until runs have been created.
 */
package org.meldevio.verifiercloud.client.run_builders;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.meldevio.verifiercloud.client.applications.benchmarking.Input;
import org.meldevio.verifiercloud.client.files.ClientFileStorage;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.transportable.collections.RunCollection;
import org.meldevio.verifiercloud.transportable.collections.SchedulingPriority;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileHierarchy;
import org.meldevio.verifiercloud.transportable.file_hierarchy.string_based.StringRelativePath;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.RunBuilder;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.Limitations;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.LimitationsBuilder;
import org.meldevio.verifiercloud.transportable.run.filters.CompletePathFileFilter;
import org.meldevio.verifiercloud.transportable.run.filters.DisjunctiveFileFilter;
import org.meldevio.verifiercloud.transportable.run.filters.FileFilter;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

/** This class is a builder for run collection objects, which represents a benchmark run. */
public class BenchmarkRunCollectionBuilder extends AbstractFileRunCollectionBuilder {

  /**
   * getTimelimit caps any time limit above seven days (604800 seconds) to this value and logs a
   * warning.
   */
  @VisibleForTesting public static final TimeInterval MAX_TIME_LIMIT = TimeInterval.days(7L);
  private static final String NAME_FOR_RUNCOLLECTIONS = "benchmark";

  private final List<String> toolpaths;
  private Iterable<String> runDefinitionsLines;
  private final Path transerFilesBaseDir;
  private final Path relativeRunExceutorDir;
  private final Path workerResultFile;
  private final Optional<SchedulingPriority> priority;

  private Logger logger;

  private Map<List<String>, Limitations> commandToLimitationMap;
  private Map<List<String>, Path> commandToOutputFileNameMap;
  private Map<Run, Path> runToOutputFileNameMap;

  /**
   * The pattern puts a two-digit year first and seconds last; it is applied once per
   * createRunCollection to build the collection name.
   */
  private final SimpleDateFormat sdf = new SimpleDateFormat("yy.MM.dd-HH:mm:ss");
  // Filter of output files
  private final FileFilter outputFileFilter;

  public BenchmarkRunCollectionBuilder(
      ClientFileStorage clientFileStorage,
      Input input,
      PathFilter programFilesFilter,
      Path workerResultFile,
      final Logger logger) {
    super(input.getRequirements(), clientFileStorage, programFilesFilter, logger);

    this.logger = Preconditions.checkNotNull(logger);
    Preconditions.checkNotNull(input);
    this.runDefinitionsLines = input.getRunDefinitions();
    this.toolpaths = input.getToolPaths();
    transerFilesBaseDir = input.getTransferFilesBaseDirectory();
    // If the executing directory equals the base directory, relativize yields an empty path; it is
    // stored as "." so the run's execution path is never empty.
    Path relativeRunExceutorDir = transerFilesBaseDir.relativize(input.getExecutingDir());
    if (relativeRunExceutorDir.equals(Paths.get(""))) {
      this.relativeRunExceutorDir = Paths.get(".");
    } else {
      this.relativeRunExceutorDir = relativeRunExceutorDir;
    }

    this.workerResultFile = workerResultFile;

    Map<List<String>, Limitations> commandToLimitationMap = Maps.newHashMap();

    this.commandToLimitationMap = Collections.synchronizedMap(commandToLimitationMap);

    Map<List<String>, Path> commandToOutputFileNameMap = Maps.newHashMap();

    this.commandToOutputFileNameMap = Collections.synchronizedMap(commandToOutputFileNameMap);
    Map<Run, Path> runToOutputFileNameMap = Maps.newHashMap();
    this.runToOutputFileNameMap = Collections.synchronizedMap(runToOutputFileNameMap);
    // The worker result file is resolved against the execution directory, so the filter matches it
    // where the run writes it; it is combined with the input's own result-files filter.
    Path outPutFile = relativeRunExceutorDir.resolve(workerResultFile);
    outputFileFilter =
        new DisjunctiveFileFilter(
            ImmutableList.of(
                new CompletePathFileFilter(outPutFile), input.getResultFilesFilter()));
    priority = input.getPriority();
  }

  @Override
  protected Run createRun(
      List<String> command,
      List<FileAtRelativePath> relativeArgumentFiles,
      FileHierarchy relativeRunFiles) {
    // The lookup key must be the same one-element list that addInformationForARun stored; a
    // command that was never added gets null limitations.
    logger.logf(Level.FINEST, "Create run for %s.", command);
    // get the limitations for the run
    Limitations limitations = commandToLimitationMap.get(command);

    // create the run
    Run run =
        RunBuilder.forCommand(command)
            .setWorkerResultFile(StringRelativePath.from(workerResultFile))
            .addFiles(relativeRunFiles)
            .setLimitations(limitations)
            .setOutputFilePattern(outputFileFilter)
            .setExecutionPath(StringRelativePath.from(relativeRunExceutorDir))
            .build();
    // Records which output path belongs to this run, for getRunToOutputFileNameMap.
    runToOutputFileNameMap.put(run, commandToOutputFileNameMap.get(command));
    return run;
  }

  @Override
  public RunCollection createRunCollection() throws RunCollectionCreationException {
    // The block handlers consume run lines from this same iterator, so this loop only ever sees
    // head lines.
    Iterator<String> it = runDefinitionsLines.iterator();
    logger.logf(Level.FINER, "Adding programm files.");
    for (String toolPath : toolpaths) {
      try {
        // Program files are registered before any run definitions are read; an I/O or argument
        // error here aborts creation with the cause wrapped.
        addProgramFiles(Paths.get(toolPath), transerFilesBaseDir);
      } catch (IOException | IllegalArgumentException e) {
        throw new RunCollectionCreationException(e);
      }
    }
    while (it.hasNext()) {
      // For example, the head line "3\t900\t2000\t4" announces 3 runs with 900 seconds, 2000 MB
      // and 4 cores. Ints.tryParse returns null for a non-integer first token, which leaves the
      // Optional absent and makes the block handler throw.
      String[] commandLineTokens = it.next().split("\\t");
      Optional<Integer> numberOfRuns = Optional.fromNullable(Ints.tryParse(commandLineTokens[0]));
      handleABlockOfRunInformation(it, commandLineTokens, numberOfRuns);
    }
    logger.logf(Level.INFO, "Creating run collection.");
    super.setName(NAME_FOR_RUNCOLLECTIONS + "_" + sdf.format(new Date()));
    if (priority.isPresent()) {
      super.setPriority(priority.get());
    }
    RunCollection runCollection = super.createRunCollection();

    return runCollection;
  }

  private void handleABlockOfRunInformation(
      Iterator<String> it, String[] blockLineTokens, Optional<Integer> numberOfRuns)
      throws RunCollectionCreationException {
    // A head line needs the count plus at least a time token and a memory token, so at least three
    // tokens.
    if (!numberOfRuns.isPresent() || blockLineTokens.length < 3) {
      throw new RunCollectionCreationException("Invalid block head line input format");
    }

    // Get limitations
    String[] limitationTokens = Arrays.copyOfRange(blockLineTokens, 1, blockLineTokens.length);
    Limitations limitations = getLimitations(limitationTokens);
    addRunInformationForABlock(it, numberOfRuns.get(), limitations);
  }

  private void addRunInformationForABlock(
      Iterator<String> it, int numberOfRuns, Limitations limitations)
      throws RunCollectionCreationException {
    // get as many run information as specified
    for (int i = 0; i < numberOfRuns; i++) {
      if (it.hasNext()) {
        String[] tokens = it.next().split("\\t");
        // A run line needs a command, an output file and at least one input file, for example
        // "run.sh\tout.txt\tprog.c"; a shorter line is treated like early end of input.
        if (tokens.length < 3) {
          throw new RunCollectionCreationException(
              "End of input reached without number of given run definitions. "
                  + "Given number in head line of block: "
                  + numberOfRuns);
        }
        String command = tokens[0];
        Path outputFile = Paths.get(tokens[1]);
        List<Path> newFiles = Lists.newArrayList();
        // Every token after the output file is an input path resolved against the transfer base
        // directory.
        for (int j = 2; j < tokens.length; j++) {
          newFiles.add(Paths.get(tokens[j]));
        }
        logger.logf(Level.FINEST, "Adding information for run using command: %s", command);
        addInformationForARun(limitations, newFiles, command, outputFile);
      } else {
        throw new RunCollectionCreationException(
            "End of input reached without number of given run definitions. "
                + "Given number in head line of block: "
                + numberOfRuns);
      }
    }
  }

  private void addInformationForARun(
      Limitations limitations, List<Path> newFiles, String command, Path outputFile)
      throws RunCollectionCreationException {
    try {
      // The whole command string becomes a single list element; it is not split on spaces.
      ImmutableList<String> commandAsList = ImmutableList.of(command);
      addInputFiles(commandAsList, newFiles, transerFilesBaseDir);
      this.commandToLimitationMap.put(commandAsList, limitations);
      this.commandToOutputFileNameMap.put(commandAsList, outputFile);
    } catch (IOException | IllegalArgumentException e) {
      throw new RunCollectionCreationException(e.getMessage());
    }
  }

  private Limitations getLimitations(String[] limitationStrings)
      throws NumberFormatException, RunCollectionCreationException {
    // The time and memory tokens are required; the core token is optional.
    if (limitationStrings.length < 2) {
      throw new RunCollectionCreationException("Not enough limitation arguments");
    }
    TimeInterval timeLimit = getTimelimit(limitationStrings[0]);
    LimitationsBuilder builder = LimitationsBuilder.from(timeLimit);
    // The literal "None" leaves the memory limit unset; any other value is read as megabytes, and
    // a non-numeric value throws NumberFormatException without being wrapped.
    if (!limitationStrings[1].equals("None")) {
      int memory = Integer.parseInt(limitationStrings[1]);
      MemoryUnit memoryLimit = MemoryUnit.megabyte(memory);
      builder.setMemoryLimit(memoryLimit);
    }
    if (limitationStrings.length >= 3) {
      int coreLimit = Integer.parseInt(limitationStrings[2]);
      builder.setCoreLimit(coreLimit);
    }
    return builder.build();
  }

  private TimeInterval getTimelimit(String limitationStrings) {
    // The token is in seconds: "900" gives 900 seconds, while "700000" exceeds 604800 and is
    // capped to MAX_TIME_LIMIT.
    Long time = Long.parseLong(limitationStrings);
    TimeInterval timeLimit = TimeInterval.seconds(time);
    if (timeLimit.compareTo(MAX_TIME_LIMIT) > 0) {
      logger.logf(Level.WARNING, "Time limit %s is to high. %s ist used.", timeLimit, MAX_TIME_LIMIT);
      timeLimit = MAX_TIME_LIMIT;
    }
    return timeLimit;
  }

  @SuppressWarnings("WeakerAccess")
  public Map<Run, Path> getRunToOutputFileNameMap() {
    // Returns an immutable copy, so later changes to the synchronized map do not show in the
    // returned map.
    return ImmutableMap.copyOf(runToOutputFileNameMap);
  }
}
