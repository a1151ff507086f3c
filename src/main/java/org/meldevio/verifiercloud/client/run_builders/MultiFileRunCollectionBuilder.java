package org.meldevio.verifiercloud.client.run_builders;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.meldevio.verifiercloud.client.files.ClientFileStorage;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileHierarchy;
import org.meldevio.verifiercloud.transportable.file_hierarchy.RelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.string_based.StringRelativePath;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.RunBuilder;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.Limitations;
import org.meldevio.verifiercloud.transportable.run.constraints.requirements.Requirements;
import org.meldevio.verifiercloud.transportable.run.filters.FileFilter;

/** This class is a builder for run collection objects, with multiple runs in it. */
public class MultiFileRunCollectionBuilder extends AbstractFileRunCollectionBuilder {

  private final List<String> command;
  private final Limitations limitations;
  private final Path relativeRunExecutionPath;
  private final RelativePath outputFile;
  private final FileFilter outputFiles;
  /**
   * Absent unless setAnnotation is called. When present it becomes the run description.
   */
  private Optional<String> annotation = Optional.absent();

  public MultiFileRunCollectionBuilder(
      List<String> command,
      ClientFileStorage clientFileStorage,
      Limitations limitations,
      Requirements requirements,
      Path relativeRunExecutionPath,
      RelativePath outputFile,
      FileFilter outputFiles,
      Logger logger)
  {
    super(requirements, clientFileStorage, new AllPathsFilter(), logger);

    this.relativeRunExecutionPath = Preconditions.checkNotNull(relativeRunExecutionPath);
    this.command = Preconditions.checkNotNull(command);
    // The command must be non-empty because argument file paths are appended after its tokens.
    Preconditions.checkArgument(!command.isEmpty(), "Empty commands are not allowed.");
    this.limitations = Preconditions.checkNotNull(limitations);
    this.outputFiles = Preconditions.checkNotNull(outputFiles);
    this.outputFile = Preconditions.checkNotNull(outputFile);
  }

  // --- Further Methods for filling the builder ---

  /**
   * This method adds path as an input file to the run collection. Path can be a file or directory.
   * If path is a directory Hierarchy of this directory is added to file storage
   *
   * @param file the file or directory to resolve
   * @param relativeBaseDirectory the relative path up to the src directory.
   * @throws IOException If Input files do not exist on the file system.
   * @throws IllegalArgumentException if the file does not exist or is not a file or directory
   */
  public void addInputFiles(Path file, Path relativeBaseDirectory) throws IOException {
    // All input files are registered under this builder's single command.
    super.addInputFiles(this.command, file, relativeBaseDirectory);
  }

  /**
   * This method stores a string. This string could describe shortly the benchmark run.
   *
   * @param annotation the description string for the run
   */
  public void setAnnotation(String annotation) {
    this.annotation = Optional.of(annotation);
  }

  // --- Implementation of abstract methods ---

  @Override
  protected Run createRun(
      List<String> command,
      List<FileAtRelativePath> relativeArgumentFiles,
      FileHierarchy relativeRunFiles)
  {
    ImmutableList.Builder<String> commandBuilder = ImmutableList.builder();
    commandBuilder.addAll(command);
    RelativePath relativeExecutionPath;
    // An empty execution path is replaced by ".", so the run never gets an empty working
    // directory.
    if (relativeRunExecutionPath.equals(Paths.get(""))) {
      relativeExecutionPath = StringRelativePath.from(".");
    } else {
      relativeExecutionPath = StringRelativePath.from(relativeRunExecutionPath);
    }
    // Argument files are relative to the run root, but the command runs in the execution path. One
    // "../" is added per real segment to climb back up. For example, execution path "a/b" and file
    // "src/x.c" give "../../src/x.c".
    for (FileAtRelativePath relativeArgumentFile : relativeArgumentFiles) {
      StringBuilder argumentFilePath = new StringBuilder();
      for (Path pathPart : relativeRunExecutionPath) {
        // Empty and "." segments do not change directory, so they add no "../".
        if (!pathPart.equals(Paths.get("")) && !pathPart.equals(Paths.get("."))) {
          argumentFilePath.append("../");
        }
      }
      argumentFilePath.append(relativeArgumentFile.getRelativePath());
      commandBuilder.add(argumentFilePath.toString());
    }
    RunBuilder builder =
        RunBuilder.forCommand(commandBuilder.build())
            .setLimitations(limitations)
            .setOutputFilePattern(outputFiles)
            .addFiles(relativeRunFiles)
            .setExecutionPath(relativeExecutionPath)
            .setWorkerResultFile(outputFile);
    if (annotation.isPresent()) {
      builder.setDescription(annotation.get());
    }
    return builder.build();
  }
}
