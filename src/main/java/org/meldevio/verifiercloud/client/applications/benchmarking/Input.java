/*
 * Holds a parsed benchmark job: the run definition lines, three directories, tool paths, resource
 * requirements, a result-file filter and an optional scheduling priority. The constructor stores
 * each argument as given, without null checks, and validateInput later checks the directories and
 * the tool list. equals and hashCode cover every field except runDefinitions and
 * resultFilesFilter, so two inputs that differ only in their run lines or filter are equal.
 */
package org.meldevio.verifiercloud.client.applications.benchmarking;

import com.google.common.base.Optional;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import org.meldevio.verifiercloud.transportable.collections.SchedulingPriority;
import org.meldevio.verifiercloud.transportable.run.constraints.requirements.Requirements;
import org.meldevio.verifiercloud.transportable.run.filters.FileFilter;

public class Input {

  // TODO: probably create a dedicated class for validation.

  private final Iterable<String> runDefinitions;
  private final Path benchmarkResultDirectory;
  private final Path transferFilesBaseDirectory;
  private final List<String> toolPaths;
  private final Path executingDir;
  private final Requirements requirements;
  private final FileFilter resultFilesFilter;
  private final Optional<SchedulingPriority> priority;

  public Input(
      Iterable<String> runDefinitions,
      Path benchmarkResultDirectory,
      Path transferFilesBaseDirectory,
      List<String> toolPaths,
      Path executingDir,
      Requirements requirements,
      FileFilter resultFilesFilter,
      Optional<SchedulingPriority> priority
  ) {
    this.runDefinitions = runDefinitions;
    this.benchmarkResultDirectory = benchmarkResultDirectory;
    this.transferFilesBaseDirectory = transferFilesBaseDirectory;
    this.toolPaths = toolPaths;
    this.executingDir = executingDir;
    this.requirements = requirements;
    this.resultFilesFilter = resultFilesFilter;
    this.priority = priority;
  }

  /**
   * Checks run in this order: base directory, result directory, non-empty tool list, execution
   * directory. The first failure throws with INVALID_INPUT. Files.isDirectory returns false for
   * missing paths, and relative paths resolve against the process working directory.
   */
  public void validateInput() throws BenchmarkingClientException {
    if (!Files.isDirectory(transferFilesBaseDirectory)) {
      throw new BenchmarkingClientException(
          this.transferFilesBaseDirectory + " is not a valid base directory.",
          BenchmarkClientExitCodes.INVALID_INPUT
      );
    } else if (!Files.isDirectory(benchmarkResultDirectory)) {
      throw new BenchmarkingClientException(
          this.benchmarkResultDirectory + " is not a valid benchmark directory.",
          BenchmarkClientExitCodes.INVALID_INPUT
      );
    } else if (toolPaths.size() == 0) {
      throw new BenchmarkingClientException(
          "No tool path given.",
          BenchmarkClientExitCodes.INVALID_INPUT
      );
    } else if (!Files.isDirectory(executingDir)) {
      throw new BenchmarkingClientException(
          this.executingDir + " is not a valid execution directory.",
          BenchmarkClientExitCodes.INVALID_INPUT
      );
    } // else ok
  }

  /**
   * When built by InputParser this is a FixedLineIterable, which allows one iterator() call and
   * reads lines lazily from the parser's reader.
   */
  public Iterable<String> getRunDefinitions() {
    return this.runDefinitions;
  }

  public Path getBenchmarkResultDirectory() {
    return this.benchmarkResultDirectory;
  }

  public Path getTransferFilesBaseDirectory() {
    return this.transferFilesBaseDirectory;
  }

  public List<String> getToolPaths() {
    return this.toolPaths;
  }

  public Path getExecutingDir() {
    return this.executingDir;
  }

  public Requirements getRequirements() {
    return this.requirements;
  }

  public FileFilter getResultFilesFilter() {
    return resultFilesFilter;
  }

  public Optional<SchedulingPriority> getPriority() {
    return priority;
  }

  @Override
  public int hashCode() {
    // Hashes the same six fields that equals compares, keeping the two methods consistent.
    return Objects.hash(
        this.benchmarkResultDirectory,
        this.executingDir,
        this.requirements,
        this.toolPaths,
        this.transferFilesBaseDirectory,
        this.priority
    );
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (!(obj instanceof Input)) {
      return false;
    } // else
    Input other = (Input) obj;
    // Fields are dereferenced directly, so each one compared here must be non-null on this object.
    return this.benchmarkResultDirectory.equals(other.benchmarkResultDirectory)
        && this.executingDir.equals(other.executingDir)
        && this.requirements.equals(other.requirements)
        && this.toolPaths.equals(other.toolPaths)
        && this.transferFilesBaseDirectory.equals(other.transferFilesBaseDirectory)
        && this.priority.equals(other.priority);
  }

}
