/*
 * Reads a benchmark job header from a text stream and turns it into an Input. call reads the
 * header lines eagerly: tool paths, then directories, requirements, an optional result-file
 * pattern, and then the run count with an optional priority. It then hands the same BufferedReader
 * to a FixedLineIterable, so run definition lines are read only when the Input's run definitions
 * are iterated. nextLine rejects an early end of stream with IllegalArgumentException, and
 * parseRequirements turns one tab-separated line into Requirements.
 */
package org.meldevio.verifiercloud.client.applications.benchmarking;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.meldevio.verifiercloud.transportable.collections.SchedulingPriority;
import org.meldevio.verifiercloud.transportable.run.constraints.requirements.Requirements;
import org.meldevio.verifiercloud.transportable.run.constraints.requirements.RequirementsBuilder;
import org.meldevio.verifiercloud.transportable.run.filters.FileFilter;
import org.meldevio.verifiercloud.transportable.run.filters.NoneFileFilter;
import org.meldevio.verifiercloud.transportable.run.filters.PatternFileFilter;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

final class InputParser implements Callable<Input> {

  private final BufferedReader inputStream;

  public InputParser(Reader inputStream) {
    this.inputStream = new BufferedReader(Preconditions.checkNotNull(inputStream));
  }

  @Override
  public Input call() throws Exception {
    // Each tab-separated field is one tool path, so "a\tb" gives [a, b]; an empty line gives a
    // single empty string, not an empty list.
    String toolPathsLine = nextLine();
    List<String> toolPaths = Lists.newArrayList();
    toolPaths.addAll(Lists.newArrayList(toolPathsLine.split("\\t")));

    String pathsLine = nextLine();
    String[] paths = pathsLine.split("\\t");

    // The line needs at least three fields, in the order base, result, executing directory; extra
    // fields are ignored.
    if (paths.length >= 3) {
      // base, output and executing directory are given
    } else {
      throw new IllegalArgumentException("Relative base, output or executing directory path not given.");
    }

    // Paths are taken as written; relative ones are not resolved here.
    Path transferFilesBaseDirectory = Paths.get(paths[0]);
    Path benchmarkResultDirectory = Paths.get(paths[1]);
    Path executingDir = Paths.get(paths[2]);

    Requirements requirements;
    // nextLine is inside the try, so a missing requirements line is also reported as "Invalid
    // requirements."
    try {
      String requirementsLine = nextLine();
      requirements = parseRequirements(requirementsLine);
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException("Invalid requirements.", e);
    }

    FileFilter resultFilesFilter;
    // Used when no pattern line is present.
    resultFilesFilter = new NoneFileFilter();
    String line = nextLine();
    // A line starting with a digit is the run count line; any other line is taken as a wildcard
    // pattern, and the count is then read from the next line. For example, "*.log" becomes the
    // filter, while "12\tHIGH" is the count line. A pattern that begins with a digit therefore
    // cannot be given.
    if (!line.matches("^[0-9]+.*$")) {
      resultFilesFilter = PatternFileFilter.forWildcardPattern(line);
      line = nextLine();
    }
    String[] numberOfLinesAndPrioity = line.split("\\t");
    // When a pattern line was consumed, the next line is not checked first, so a non-numeric value
    // fails here with NumberFormatException.
    Integer numOfLines = Integer.valueOf(numberOfLinesAndPrioity[0]);
    Optional<SchedulingPriority> priority = Optional.absent();
    if (numberOfLinesAndPrioity.length >= 2) {
      // Upper-casing makes the match against SchedulingPriority constant names case-insensitive;
      // fields after the second are ignored.
      String priorityString = numberOfLinesAndPrioity[1].toUpperCase();
      try {
        priority = Optional.of(SchedulingPriority.valueOf(priorityString));
      } catch (IllegalArgumentException e) {
        // The valueOf exception is replaced by one listing the valid values, without chaining it.
        throw new IllegalArgumentException("Invalid prioity: " + priorityString + ". "
            + "Valid vlaues: " + Arrays.toString(SchedulingPriority.values()));
      }
    }

    // No run lines have been read yet; the count only limits how many the iterable will read from
    // the same reader.
    Iterable<String> runDefinitions = new FixedLineIterable(inputStream, numOfLines);
    Input input = new Input(
        runDefinitions,
        benchmarkResultDirectory,
        transferFilesBaseDirectory,
        toolPaths,
        executingDir,
        requirements,
        resultFilesFilter,
        priority
    );
    return input;
  }

  /**
   * Parses the requirements from a single line.
   *
   * @param requirementsLine the line detailing the requirements.
   * @return a instance of the requirements class.
   * @throws IllegalArgumentException if invalid requirement arguments are given.
   */
  private Requirements parseRequirements(String requirementsLine) throws IllegalArgumentException {
    // Expected fields: memory in megabytes, core count, and an optional comma-separated list of
    // CPU models, for example "2048\t4\tx,y" gives 2048 MB, 4 cores and [x, y].
    String[] requirementsTokens = requirementsLine.split("\\t");
    if (requirementsTokens.length >= 2) {
      // memory and cpu cores are given
    } else {
      throw new IllegalArgumentException("Too few requirements arguments");
    }

    // mem (MB), cpu cores, [cpu models]
    // the first two are necessary and
    // the cpu models list is optional.
    RequirementsBuilder builder;
    try {
      MemoryUnit memory = MemoryUnit.megabyte(
          Integer.parseInt(requirementsTokens[0])
      );
      int coreRequirements = Integer.parseInt(requirementsTokens[1]);
      builder = RequirementsBuilder
          .withProcessors(coreRequirements)
          .setMemoryRequirements(memory);
    } catch (NumberFormatException e) {
      // Non-numeric memory or core values surface as IllegalArgumentException, matching the
      // exception the caller catches.
      throw new IllegalArgumentException(e);
    }

    if (requirementsTokens.length >= 3) {
      // Splitter does not trim here, so "x, y" yields "x" and " y" with the leading space.
      List<String> cpuRequirements = Splitter.on(",").splitToList(requirementsTokens[2]);
      builder.setCpuRequirements(cpuRequirements);
    }

    // Cgroups are required for every job, whatever the input line says.
    builder.requireCgroups();

    return builder.build();
  }

  /**
   * readLine returns null at end of stream, and that case is rejected with an
   * IllegalArgumentException that has no message.
   */
  private String nextLine() throws IOException {
    String line = this.inputStream.readLine();
    Preconditions.checkArgument(
        line != null
    );
    return line;
  }

}
