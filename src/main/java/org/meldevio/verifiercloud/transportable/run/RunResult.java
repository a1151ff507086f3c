/*
 * Bundles what a finished run produced: the run itself, its exit code, outer and inner wall time,
 * key-value run information, warnings, result files and all newly created files, optional energy,
 * the worker host and whether the run was killed. Both constructors validate their arguments and
 * copy the file collections into immutable lists. The short form fills in defaults for the rarer
 * fields.
 */
package org.meldevio.verifiercloud.transportable.run;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.Collection;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.info.worker.constant.HostInformation;
import org.meldevio.verifiercloud.transportable.units.energy.Energy;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

/**
 * This class represents the final result of a run.
 */
@Immutable
public class RunResult implements Serializable
{

    private static final long serialVersionUID = 17L;

    private final Run run;
    private final int exitCode;

    private final TimeInterval outerWallTime;
    private final TimeInterval wallTime;
    private final ImmutableMap<String, String> runInformation;
    private final FileContent warnings;

    private final ImmutableList<FileAtRelativePath> resultFiles;
    /** Stores all newly created files. */
    private final ImmutableList<FileAtRelativePath> allNewFiles;

    private final HostInformation workerHost;

    @Nullable
    private final Energy energy;
    private final boolean wasKilled;

    public RunResult(Run run, int exitCode, TimeInterval outerWallTime, TimeInterval wallTime,
                     ImmutableMap<String, String> runInformation, FileContent warnings, Iterable<FileAtRelativePath> allNewFiles,
                     HostInformation workerHost)
    {
        // Delegates with an empty result file list, absent energy and wasKilled set to false.
        this(run, exitCode, outerWallTime, wallTime, runInformation, warnings, Lists.<FileAtRelativePath>newArrayList(),
                allNewFiles, Optional.<Energy>absent(), workerHost, false);
    }

    public RunResult(Run run, int exitCode, TimeInterval outerWalltime, TimeInterval wallTime,
                     ImmutableMap<String, String> runInformation, FileContent warnings,
                     Collection<FileAtRelativePath> resultFiles, Iterable<FileAtRelativePath> allNewFiles,
                     Optional<Energy> energy, HostInformation workerHost,
                     boolean wasKilled)
    {

        this.run = checkNotNull(run);

        // Allows 0 through 65535; for example, -1 throws IllegalArgumentException with the message
        // "-1 is not a valid program exit code.", and so does 65536.
        checkArgument(exitCode >= 0 && exitCode < 65536, "%s is not a valid program exit code.", exitCode);
        this.exitCode = exitCode;

        this.outerWallTime = checkNotNull(outerWalltime);
        this.wallTime = checkNotNull(wallTime);
        this.runInformation = checkNotNull(runInformation);
        this.warnings = checkNotNull(warnings);

        // ImmutableList.copyOf throws NullPointerException for a null collection or a null
        // element, and the copies keep later changes by the caller out of this result.
        this.resultFiles = ImmutableList.copyOf(resultFiles);
        this.allNewFiles = ImmutableList.copyOf(allNewFiles);
        // Stored as a nullable field and wrapped again by getEnergy, so an absent Optional becomes
        // null here; passing a null Optional itself throws NullPointerException.
        this.energy = energy.orNull();
        this.workerHost = checkNotNull(workerHost);
        this.wasKilled = wasKilled;
    }

    public Run getRun()
    {
        return this.run;
    }


    public int getExitCode()
    {
        return exitCode;
    }

    public FileContent getWarnings()
    {
        return warnings;
    }

    /**
     * Returns all result files.
     *
     * @return the result files.
     */
    public ImmutableCollection<FileAtRelativePath> getResultFiles()
    {
        return this.resultFiles;
    }

    public HostInformation getHostInformation()
    {
        return workerHost;
    }

    public TimeInterval getOuterWallTime()
    {
        return outerWallTime;
    }

    public TimeInterval getWallTime()
    {
        return wallTime;
    }

    public Optional<Energy> getEnergy()
    {
        return Optional.fromNullable(this.energy);
    }

    public ImmutableMap<String, String> getRunInformation()
    {
        return runInformation;
    }

    public Iterable<FileAtRelativePath> getAllNewFiles()
    {
        // Typed as Iterable, but the object is the immutable list built in the constructor, so
        // removal through its iterator is not supported.
        return allNewFiles;
    }

    public boolean wasKilled()
    {
        return wasKilled;
    }

    @Override
    public String toString() {
        // For a RunWithFiles this gives "ResultForRun[" followed by the run's UUID and "]".
        return "ResultFor" + run.toString();
    }
}
