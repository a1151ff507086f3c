/*
 * Immutable, serializable snapshot of a worker's runtime state: free disk space, memory (total and
 * per NUMA node), load, uptime, logged-in users, running programs, unusable processors and
 * statistics. The constructor checks its inputs, sorts or copies every collection into an
 * immutable one, and stores the rest as given. After that, each getter returns the stored value.
 * `toString` lists a fixed set of fields and adds users and programs only when the login check is
 * enabled.
 */
package org.meldevio.verifiercloud.transportable.info.worker;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.transportable.info.FileStorageInformation;
import org.meldevio.verifiercloud.transportable.info.processors.Processor;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

/**
 * Represents a serializable and immutable information object about the current state of the worker.
 *
 */
@Immutable
public final class WorkerRuntimeInformation implements Serializable {

  private static final long serialVersionUID = 4L;


  private final WorkerState state;
  private final MemoryUnit freeSpaceWorkingDirectory;
  private final MemoryUnit freeSpaceTempFolder;
  private final LoadData loadData;
  private final TimeInterval uptime;

  /**
   * Not validated; besides being exposed, it decides whether `toString` prints the user and
   * program lists.
   */
  private final boolean userLoginCheckEnabled;
  /**
   * Natural-order sorted copy that keeps duplicates, so ["b", "a", "B"] is stored as ["B", "a",
   * "b"].
   */
  private final ImmutableList<String> activeUsers;
  private final ImmutableList<String> activePrograms;
  private final FileStorageInformation fileStorageInformation;

  private final ImmutableSet<Processor> unusableProcessors;
  private final MemoryUnit usableMemory;

  private final MemoryUnit freeMemory;
  /**
   * Keyed by integer, presumably a node index; the constructor rejects an empty map.
   */
  private final ImmutableMap<Integer, MemoryUnit> freeNumaMemory;

  private final WorkerStatistic workerStatistic;

  public WorkerRuntimeInformation(
      WorkerState state, MemoryUnit freeSpaceWorkingDirectory, MemoryUnit freeSpaceTempFolder,
      LoadData loadData, MemoryUnit freeMemory,
      Map<Integer, MemoryUnit> freeNumaMemory, TimeInterval uptime,
      boolean userLoginCheckEnabled, Collection<String> activeUsers,
      Collection<String> activePrograms, FileStorageInformation fileStorageInformation,
      Set<Processor> unusableProcessors, MemoryUnit usableMemory,
      WorkerStatistic workerStatistic) {

    // Each checkNotNull throws NullPointerException on null, so a partly built snapshot is never
    // returned.
    this.state = checkNotNull(state);
    this.freeSpaceWorkingDirectory = checkNotNull(freeSpaceWorkingDirectory);
    this.freeSpaceTempFolder = checkNotNull(freeSpaceTempFolder);
    this.loadData = checkNotNull(loadData);
    this.uptime = checkNotNull(uptime);
    this.userLoginCheckEnabled = userLoginCheckEnabled;
    // The sorted copy throws on a null collection or a null element.
    this.activeUsers = Ordering.natural().immutableSortedCopy(activeUsers);
    this.activePrograms = Ordering.natural().immutableSortedCopy(activePrograms);
    this.fileStorageInformation = checkNotNull(fileStorageInformation);
    this.freeMemory = checkNotNull(freeMemory);

    // A null map fails here with NullPointerException before the copy; an empty one fails with
    // IllegalArgumentException.
    checkArgument(!freeNumaMemory.isEmpty());
    // The immutable copy rejects null keys and values and cannot change after construction.
    this.freeNumaMemory = ImmutableMap.copyOf(freeNumaMemory);

    // Drops duplicate processors and keeps first-seen order; a null set or element throws.
    this.unusableProcessors = ImmutableSet.copyOf(unusableProcessors);
    this.usableMemory = checkNotNull(usableMemory);
    this.workerStatistic = checkNotNull(workerStatistic);
  }

  public ImmutableCollection<String> getActiveUsers() {
    return this.activeUsers;
  }

  /**
   * Sorting comes from the constructor, so callers can rely on this order without sorting again.
   */
  public ImmutableList<String> getSortedActivePrograms() {
    return this.activePrograms;
  }

  public boolean isUserLoginCheckEnabled() {
    return this.userLoginCheckEnabled;
  }

  public TimeInterval getUptime() {
    return this.uptime;
  }

  public LoadData getLoadData() {
    return this.loadData;
  }

  public MemoryUnit getFreeMemory() {
    return this.freeMemory;
  }

  /**
   * Declared as Map but backed by the immutable copy, so put or remove throws
   * UnsupportedOperationException.
   */
  public Map<Integer, MemoryUnit> getFreeNumaMemory() {
    return this.freeNumaMemory;
  }

  public FileStorageInformation getWorkerFileStorageInformation() {
    return this.fileStorageInformation;
  }

  public WorkerState getState() {
    return this.state;
  }

  public WorkerStatistic getWorkerStatistic() {
    return this.workerStatistic;
  }

  public ImmutableSet<Processor> getUnusableProcessors() {
    return this.unusableProcessors;
  }

  public MemoryUnit getUsableMemory() {
    return this.usableMemory;
  }

  public MemoryUnit getFreeSpaceWorkingDirectory() {
    return this.freeSpaceWorkingDirectory;
  }

  public MemoryUnit getFreeSpaceTempFolder() {
    return this.freeSpaceTempFolder;
  }

  /**
   * Uptime, file storage information and the worker statistic are not included in this text.
   */
  @Override
  public String toString() {
    MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this)
        .add("freeMemory", this.freeMemory)
        .add("freeNumaMemory", this.freeNumaMemory)
        .add("freeSpaceTempFolder", this.freeSpaceTempFolder)
        .add("freeSpaceWorkingDirectory", this.freeSpaceWorkingDirectory)
        .add("load", this.loadData)
        .add("state", this.state)
        .add("unusableProcessors", this.unusableProcessors)
        .add("usableMemory", this.usableMemory);

    // The user and program lists are printed only when the login check is enabled, even though
    // they are always stored.
    if(this.userLoginCheckEnabled) {
      helper.add("activePrograms", this.activePrograms);
      helper.add("activeUsers", this.activeUsers);
    }

    return helper.toString();
  }
}
