/*
 * Represents one run to execute: the command tokens, the worker result file, the required file
 * hierarchy, limitations, output file filter, working directory, optional description and whether
 * results stay on the master. The package-private constructor, reached from RunBuilder.build,
 * validates every argument and assigns a fresh random UUID. Java serialization is hooked so that,
 * within one JVM, a deserialized copy resolves back to the instance that was serialized, as long
 * as that instance is still reachable. writeObject must therefore run before the matching
 * readResolve for the lookup to succeed.
 */
package org.meldevio.verifiercloud.transportable.run;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileHierarchy;
import org.meldevio.verifiercloud.transportable.file_hierarchy.RelativePath;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.Limitations;
import org.meldevio.verifiercloud.transportable.run.filters.FileFilter;

/**
 * A run with its command, required files, limitations and output file filter.
 * Each instance gets a random unique ID, which alone defines equality.
 */
@Immutable
public final class RunWithFiles implements Run {

    private static final long serialVersionUID = 16L;

    /**
     * Keyed by run ID; weakValues lets an entry vanish once no strong reference to its run
     * remains, after which readResolve falls back to the deserialized copy.
     */
    private static final Cache<UUID, RunWithFiles> cache = CacheBuilder.newBuilder().weakValues().build();
    private static final AtomicInteger cacheReadCounter = new AtomicInteger(0);
    private static final int CACHE_CLEANUP_INTERVAL = 1000;

    private final UUID id;
    @Nullable
    private final String description;

    private final ImmutableList<String> command;
    private final RelativePath workerResultFile;
    private final RelativePath executionPath;
    private final FileHierarchy files;
    private final Limitations limitations;
    private final FileFilter fileFilter;
    private final boolean storeResultsOnMaster;

    RunWithFiles(List<String> command, RelativePath workerResultFile, FileHierarchy files, Limitations limitations, FileFilter outputFileFilter, RelativePath executionPath, Optional<String> description, boolean storeResultsOnMaster) {
        checkNotNull(command);
        checkArgument(!command.isEmpty(), "Empty command");
        // Rejects a list such as ["java", ""] or one containing null, and puts the whole command
        // in the message.
        checkArgument(!FluentIterable.from(command).anyMatch(Predicates.or(Predicates.equalTo(""), Predicates.<String>isNull())), "Empty command token: " + command);
        // The copy fixes the tokens, so later changes to the caller's list do not alter the run.
        this.command = ImmutableList.copyOf(command);

        this.workerResultFile = checkNotNull(workerResultFile);
        this.limitations = checkNotNull(limitations);
        this.fileFilter = checkNotNull(outputFileFilter);
        checkNotNull(files);
        this.files = files;

        // Assigned once per construction, so two runs with identical settings get different IDs in
        // practice and compare unequal.
        this.id = UUID.randomUUID();

        this.executionPath = checkNotNull(executionPath);
        checkArgument(executionPath.isChild(), "Can not execute program in non-child directory: %s", executionPath);
        checkRelativePathIsNotAKnownFile(files, executionPath);

        // Kept nullable and wrapped again by getOptionalDescription.
        this.description = description.orNull();
        this.storeResultsOnMaster = storeResultsOnMaster;
    }

    @Override
    public String getUniqueSecureId()
    {
        return id.toString();
    }

    @Override
    public Optional<String> getOptionalDescription()
    {
        return Optional.fromNullable(description);
    }

    /**
     * A linear scan over the hierarchy, iterated as FileAtRelativePath entries. The first file
     * whose relative path equals directoryPath aborts construction with RuntimeException, and an
     * empty hierarchy passes.
     */
    private void checkRelativePathIsNotAKnownFile(Iterable<FileAtRelativePath> files, RelativePath directoryPath)
    {
        for (FileAtRelativePath file : files)
        {
            RelativePath relativeFilePath = file.getRelativePath();
            if (relativeFilePath.equals(directoryPath))
            { throw new RuntimeException("Path is both used a file path and execution path: " + directoryPath); }
        }
    }

    @Override
    public List<String> getCommand()
    {
        return command;
    }

    @Override
    public RelativePath getWorkerResultFile()
    {
        return workerResultFile;
    }

    @Override
    public RelativePath getRelativeProgramWorkingDirectory()
    {
        return executionPath;
    }

    @Override
    public FileHierarchy getFileHierarchy()
    {
        return files;
    }

    @Override
    public Limitations getLimitations()
    {
        return limitations;
    }

    @Override
    public FileFilter getOutputFilePattern()
    {
        return fileFilter;
    }

    @Override
    public boolean storeResultOnMaster()
    {
        return storeResultsOnMaster;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) { return true; }
        if (other == null) { return false; }
        // Compares exact classes, so no other Run implementation is equal to this one, even with
        // the same ID string.
        if (other.getClass() != RunWithFiles.class) { return false; }

        RunWithFiles that = (RunWithFiles) other;
        return this.id.equals(that.id);
    }

    @Override
    public int hashCode()
    {
        return this.id.hashCode();
    }

    @Override
    public String toString()
    {
        return "Run[" + id + "]";
    }


    // Prevent the creation of multiple Run objects for the same ID by caching
    // each serialized instance in a Guava cache and resolving deserialized copies to it.
    // Uses weak values in the cache so Runs can still be GCed, and an extra cleanup
    // after every N read accesses (Guava caches work lazily).
    private void writeObject(ObjectOutputStream stream) throws IOException {
        // The run is registered before its fields are written, so by the time a reader in this JVM
        // calls readResolve, the original is already in the cache.
        cache.put(id, this);
        stream.defaultWriteObject();
    }

    private Object readResolve() throws ObjectStreamException {
        RunWithFiles runFromCache = cache.getIfPresent(id);

        // For example, the 1000th call after a reset sets the counter back to 0 and runs cleanUp,
        // while calls 1 to 999 only count.
        if (cacheReadCounter.incrementAndGet() == CACHE_CLEANUP_INTERVAL) {
            cacheReadCounter.set(0);
            cache.cleanUp();
        }

        // Without a cached original, as when the bytes came from another JVM or the original was
        // collected, the freshly deserialized object is kept.
        if (runFromCache != null) {
            return runFromCache;
        } else {
            return this;
        }
    }
}
