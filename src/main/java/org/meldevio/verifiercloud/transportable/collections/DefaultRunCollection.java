/*
 * Holds a non-empty, immutable list of runs with the requirements, starting priority, name and
 * optional submitting user they share. The constructor validates its inputs, copies the runs and
 * precomputes the hashes of every file the runs need. It then stamps the collection with a fresh
 * random UUID string, and identity, equality and hashing rest on that ID alone. The nested builder
 * starts from defaults (IDLE priority, minimal requirements, empty name, no user), so callers set
 * only what differs. Its build() hands everything to the constructor, where all validation
 * happens.
 */
package org.meldevio.verifiercloud.transportable.collections;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.hash.HashCode;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.constraints.requirements.MinimalRequirements;
import org.meldevio.verifiercloud.transportable.run.constraints.requirements.Requirements;

/**
 * Contains several runs that share some properties;
 * mainly, the requirements and the scheduling priority.
 */
@Immutable
public class DefaultRunCollection implements RunCollection {

  private static final long serialVersionUID = 3214782126742482444L;

  private final String id;
  private final ImmutableList<Run> runs;
  private final Requirements requirements;
  private final SchedulingPriority initialPriority;
  /**
   * Deduplicated union of file hashes over all runs, computed once; two runs referencing the same
   * file contribute one entry.
   */
  private final ImmutableSet<HashCode> allRequiredFileHashes;
  private final String runCollectionName;

  /**
   * The user who added this run collection.
   */
  @Nullable
  private final String userName;

  public DefaultRunCollection(
      List<Run> runs,
      SchedulingPriority initialPriority,
      Requirements requirements,
      String name,
      Optional<String> userName
      ) {
    // An empty run list fails with IllegalArgumentException, so a builder made from an empty
    // collection fails only at build().
    Preconditions.checkArgument(!runs.isEmpty());
    this.runs = ImmutableList.copyOf(runs);
    // Must follow the assignment of runs, because calculateAllRequiredFileHashes reads the list
    // through getRuns(); swapped, it would hit a null field.
    this.allRequiredFileHashes = ImmutableSet.copyOf(calculateAllRequiredFileHashes());
    this.initialPriority = Preconditions.checkNotNull(initialPriority);
    this.requirements = Preconditions.checkNotNull(requirements);
    Preconditions.checkNotNull(name);
    // An empty name passes, which is the builder's default; only a line break is rejected.
    Preconditions.checkArgument(!name.contains("\n"),
        "RunCollection name must not contain newline: '%s'", name);
    this.runCollectionName = name;
    // Stored as a nullable String and rewrapped by getUserName; a null Optional itself throws
    // NullPointerException here.
    this.userName = userName.orNull();
    // A new random ID per construction, so two collections built from identical inputs are still
    // unequal.
    this.id = UUID.randomUUID().toString();
  }

  @Override
  public ImmutableList<Run> getRuns() {
    return runs;
  }

  @Override
  public Requirements getRequirements() {
    return requirements;
  }

  @Override
  public String getName() {
    return runCollectionName;
  }

  @Override
  public Optional<String> getUserName() {
    return Optional.fromNullable(userName);
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public SchedulingPriority getPriority() {
    return initialPriority;
  }

  @Override
  public ImmutableSet<HashCode> getAllRequiredFileHashes() {
    return allRequiredFileHashes;
  }

  /**
   * Walks every file of every run's hierarchy; for example, runs with hashes {h1,h2} and {h2,h3}
   * give {h1,h2,h3}.
   */
  private Collection<HashCode> calculateAllRequiredFileHashes() {
    final Set<HashCode> fileHashes = Sets.newHashSet();
    for (Run run : getRuns()) {
      for (FileAtRelativePath fileAtRelativePath : run.getFileHierarchy()) {
        fileHashes.add(fileAtRelativePath.getFileHash());
      }
    }
    return fileHashes;
  }

  @Override
  public String toString() {
    return "RunCollection[" + id + "]";
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof DefaultRunCollection)) {
      return false;
    }

    final DefaultRunCollection that = (DefaultRunCollection) other;
    // Only IDs are compared, never runs, name or priority, matching hashCode below.
    return this.id.equals(that.id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  public static DefaultRunCollectionBuilder forRuns(Collection<Run> runs) {
    return new DefaultRunCollectionBuilder(runs);
  }

  /**
   * Each setter rejects null and returns this for chaining; every build() call yields a new
   * collection with its own ID.
   */
  public static class DefaultRunCollectionBuilder {
    private final ImmutableList<Run> runs;
    private SchedulingPriority initialPriority = SchedulingPriority.IDLE;
    private Requirements requirements = MinimalRequirements.getInstance();
    private String name = "";
    private Optional<String> userName = Optional.absent();

    private DefaultRunCollectionBuilder(Collection<Run> runs) {
      // Runs are copied when forRuns is called, so later changes to the caller's collection don't
      // reach the result; Guava's copy rejects null elements.
      this.runs = ImmutableList.copyOf(runs);
    }

    public DefaultRunCollectionBuilder setInitialPriority(SchedulingPriority initialPriority) {
      this.initialPriority = Preconditions.checkNotNull(initialPriority);
      return this;
    }

    public DefaultRunCollectionBuilder setRequirements(Requirements requirements) {
      this.requirements = Preconditions.checkNotNull(requirements);
      return this;
    }

    public DefaultRunCollectionBuilder setName(String name) {
      this.name = Preconditions.checkNotNull(name);
      return this;
    }

    public DefaultRunCollectionBuilder setUserName(Optional<String> userName) {
      this.userName = Preconditions.checkNotNull(userName);
      return this;
    }

    public RunCollection build() {
      return new DefaultRunCollection(runs, initialPriority,
          requirements, name, userName);
    }
  }

}
