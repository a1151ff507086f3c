/*
 * Builds a RunCollection that runs one CPAchecker installation against one input program. The
 * constructor checks and stores the injected settings. createCPAcheckerRunCollection resolves the
 * installation directory and the input file to real absolute paths and uses getBasePath to find
 * their deepest shared ancestor. It then gives a MultiFileRunCollectionBuilder the command,
 * limits, requirements, the installation path relative to that ancestor, the required program
 * files and the input file, all expressed against the same base. A fresh builder is made on every
 * call, so nothing changes in the provider between calls.
 */
package org.meldevio.verifiercloud.client.applications.cpachecker;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;

import org.meldevio.verifiercloud.client.files.ClientFileStorage;
import org.meldevio.verifiercloud.client.run_builders.MultiFileRunCollectionBuilder;
import org.meldevio.verifiercloud.client.run_builders.RunCollectionCreationException;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.transportable.collections.RunCollection;
import org.meldevio.verifiercloud.transportable.collections.SchedulingPriority;
import org.meldevio.verifiercloud.transportable.file_hierarchy.RelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.string_based.StringRelativePath;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.Limitations;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.LimitationsBuilder;
import org.meldevio.verifiercloud.transportable.run.constraints.requirements.Requirements;
import org.meldevio.verifiercloud.transportable.run.constraints.requirements.RequirementsBuilder;
import org.meldevio.verifiercloud.transportable.run.filters.PatternFileFilter;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

/**
 * Create a {@link RunCollection} for a predetermined version of CPAchecker and input program.
 */
public class CPAcheckerRunCollectionProvider {

    /**
     * Relative path handed to the builder as the run's output file; protected so subclasses can
     * refer to it.
     */
    protected static final RelativePath OUTPUT_FILE = StringRelativePath.from("output.txt");

    private final Path cpacheckerDir;
    private final Path inputFile;
    private final List<String> command;
    private final ImmutableSet<String> requiredFiles;
    private final TimeInterval timeLimit;
    private final MemoryUnit memoryRequirementLimitation;
    private final Integer cores;
    private final ClientFileStorage clientFileStorage;
    private final Logger logger;
    private final SchedulingPriority priority;
    private final Optional<String> username;
    private final ImmutableList<String> cpuModel;
    private final PatternFileFilter resultFileFilter;

    @Inject
    public CPAcheckerRunCollectionProvider(ClientFileStorage clientFileStorage, Logger logger,
          @Named("cpachecker-dir") Path cpacheckerDir,
          @Named("command") List<String> command,
          @Named("input") Path inputFile,
          @Named("requiredFiles") ImmutableSet<String> requiredFiles,
          @Named("timeLimitation")  TimeInterval timeLimit,
          @Named("cpu-model") ImmutableList<String> cpuModel,
          @Named("memory-requirement-limitation") MemoryUnit memoryRequirementLimitation,
          @Named("priority") SchedulingPriority priority,
          @Named("cores-requirement-limitation") Integer cores,
          @Named("resultFilePattern") String resultFilePattern,
          @Named("username") Optional<String> username) {
        this.clientFileStorage = checkNotNull(clientFileStorage);
        this.logger = logger;
        this.cpacheckerDir = checkNotNull(cpacheckerDir);
        this.command = checkNotNull(command);
        this.inputFile = checkNotNull(inputFile);
        this.requiredFiles = checkNotNull(requiredFiles);
        this.timeLimit = checkNotNull(timeLimit);
        this.cpuModel = checkNotNull(cpuModel);
        this.memoryRequirementLimitation = checkNotNull(memoryRequirementLimitation);
        this.priority = checkNotNull(priority);
        // The wildcard pattern is turned into a filter once, here, and that filter is reused by
        // every collection this provider creates.
        this.resultFileFilter = PatternFileFilter.forWildcardPattern(resultFilePattern);

        this.username = username;
        // Unboxing here means a null cores value throws NullPointerException, while a value below
        // 1 throws IllegalArgumentException.
        checkArgument(cores >= 1);
        this.cores = cores;
    }

    public RunCollection createCPAcheckerRunCollection()
          throws IOException, RunCollectionCreationException {

        // Checked before toRealPath so that a missing installation gives a readable
        // RunCollectionCreationException; a missing input file has no such check and surfaces as
        // the IOException from toRealPath below.
        if (!Files.isDirectory(cpacheckerDir)) {
            throw new RunCollectionCreationException(
                    "Cannot find CPAchecker dir: " + this.cpacheckerDir);
        }

        // Real paths resolve symbolic links and ".." segments, so getBasePath compares the same
        // canonical name components for both paths.
        final Path realCPAcheckerPath = this.cpacheckerDir.toRealPath().toAbsolutePath();
        final Path realInputPath = this.inputFile.toRealPath().toAbsolutePath();

        // For example, /home/u/cpachecker and /home/u/tasks/a.c give the base /home/u.
        final Path basePath = getBasePath(realCPAcheckerPath,
                realInputPath).toAbsolutePath();

        // With the example above this is "cpachecker", the run's working directory expressed
        // relative to the base.
        final Path relativeRunExecutionPath = basePath.relativize(realCPAcheckerPath);

        // The same core count and memory value serve both as limits on the run and as requirements
        // for the machine that executes it.
        final Limitations limitations = LimitationsBuilder.from(this.timeLimit)
                .setCoreLimit(this.cores)
                .setMemoryLimit(this.memoryRequirementLimitation)
                .build();

        final Requirements requirements = RequirementsBuilder.withProcessors(this.cores)
                .setMemoryRequirements(this.memoryRequirementLimitation)
                .setCpuRequirements(this.cpuModel)
                .build();

        MultiFileRunCollectionBuilder runBuilder = new MultiFileRunCollectionBuilder(this.command,
                this.clientFileStorage,
                limitations,
                requirements, relativeRunExecutionPath, OUTPUT_FILE, resultFileFilter, logger);

        // Each entry is resolved inside the real installation directory; the first missing one
        // aborts the whole creation, and the builder is discarded.
        for (String requiredFile : requiredFiles) {
            Path file = realCPAcheckerPath.resolve(requiredFile);
            if (!Files.exists(file)) {
                throw new RunCollectionCreationException(file.toString()
                        + " does not exist. "
                        + this.cpacheckerDir.toAbsolutePath().normalize()
                        + " is not a CPAchecker trunk.");
            }

            // Program files are added relative to the same base as the execution path, so the
            // installation keeps its layout relative to the input.
            runBuilder.addProgramFiles(file, basePath);
        }

        // The annotation is only set when a username was configured; otherwise the collection
        // carries none.
        if (this.username.isPresent()) {
            runBuilder.setAnnotation("User: " + this.username.get());
        }

        runBuilder.addInputFiles(realInputPath, basePath);

        runBuilder.setPriority(this.priority);

        return runBuilder.createRunCollection();
    }

    /**
     * Walks both paths' name components in lockstep and appends each equal component to the root
     * separator, stopping at the first difference or at the end of the shorter path. Path.iterator
     * leaves out the root, which is why the result is rebuilt from the separator. Example: /a/b/c
     * and /a/b/d/e give /a/b; if the first components already differ, the result is the root
     * itself.
     */
    private Path getBasePath(Path path1, Path path2) {
        Iterator<Path> it1 = path1.iterator();
        Iterator<Path> it2 = path2.iterator();

        Path path = Paths.get(File.separator);
        while (it1.hasNext() && it2.hasNext()) {
            Path pathPart1 = it1.next();
            Path pathPart2 = it2.next();
            if (pathPart1.equals(pathPart2)) {
                path = path.resolve(pathPart1);
            } else {
                break;
            }
        }
        return path;
    }
}
