/*
 * Collects the settings of a run through chained calls and turns them into a RunWithFiles in
 * build. Every setting except the command has a default: no files, a one-hour limitation, a
 * NoneFileFilter, the working directory ".", no description, results not stored on the master, and
 * the worker result file "./workerResultFile.log". Setters may be called in any order and more
 * than once, and the last value wins. The command and the paths are validated by the RunWithFiles
 * constructor when build runs.
 */
package org.meldevio.verifiercloud.transportable.run;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileHierarchy;
import org.meldevio.verifiercloud.transportable.file_hierarchy.RelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.string_based.DefaultFileHierarchy;
import org.meldevio.verifiercloud.transportable.file_hierarchy.string_based.StringRelativePath;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.Limitations;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.LimitationsBuilder;
import org.meldevio.verifiercloud.transportable.run.filters.CompletePathFileFilter;
import org.meldevio.verifiercloud.transportable.run.filters.DisjunctiveFileFilter;
import org.meldevio.verifiercloud.transportable.run.filters.FileFilter;
import org.meldevio.verifiercloud.transportable.run.filters.NoneFileFilter;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public final class RunBuilder {

    private final List<String> command;
    private FileHierarchy files = new DefaultFileHierarchy(new ArrayList<FileAtRelativePath>());
    private Limitations limitations = LimitationsBuilder.from(TimeInterval.hours(1)).build();
    private FileFilter outputFilePattern = new NoneFileFilter();
    private RelativePath executionPath = StringRelativePath.from(".");
    private Optional<String> description = Optional.absent();
    private boolean storeResultOnMaster;
    private RelativePath workerResultFile = StringRelativePath.from("./workerResultFile.log");

    public static RunBuilder forCommand(List<String> command) {
        return new RunBuilder(command);
    }

    private RunBuilder(List<String> command)
    {
        // Only null is rejected here; the list is kept by reference until build, where
        // RunWithFiles copies it, so changes made to it before build reach the run.
        this.command = checkNotNull(command);
    }


    public RunBuilder setWorkerResultFile(RelativePath workerResultFile)
    {
        this.workerResultFile = workerResultFile;
        return this;
    }

    public RunBuilder setDescription(String description) {
        // Optional.of throws NullPointerException for a null description; if this is never called,
        // the description stays absent.
        this.description = Optional.of(description);
        return this;
    }

    public RunBuilder addFiles(FileHierarchy fileHierarchy) {
        // Replaces the current hierarchy instead of merging with it.
        this.files = checkNotNull(fileHierarchy);
        return this;
    }

    public RunBuilder setLimitations(Limitations limitations) {
        this.limitations = checkNotNull(limitations);
        return this;
    }

    public RunBuilder setOutputFilePattern(FileFilter outputFilePattern) {
        this.outputFilePattern = checkNotNull(outputFilePattern);
        return this;
    }

    public RunBuilder setExecutionPath(RelativePath executionPath) {
        this.executionPath = checkNotNull(executionPath);
        return this;
    }

    public RunBuilder storeResultOnMaster() {
        this.storeResultOnMaster = true;
        return this;
    }

    public Run build() {
        // The worker result file gets its own complete-path filter next to the output pattern, and
        // both go into one DisjunctiveFileFilter that becomes the run's output file filter.
        final Collection<FileFilter> fileFilters = ImmutableList.of(new CompletePathFileFilter(workerResultFile), outputFilePattern);
        final FileFilter outputAndWorkerResultFileFilter = new DisjunctiveFileFilter(fileFilters);
        // Each call creates a new RunWithFiles with a fresh random ID, so building twice gives two
        // runs that are not equal.
        return new RunWithFiles(command, workerResultFile, files, limitations, outputAndWorkerResultFileFilter, executionPath, description, storeResultOnMaster);
    }
}
