package org.meldevio.verifiercloud.transportable.info.worker;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

/**
 * Represents the current state of an execution partition. In particular, the state and the reserved
 * memory are collected at a given point of time. This state class can be compared to other objects
 * of this class to detect if two states represent the same situation.
 *
 */
@Immutable
public final class WorkerPartitionInformation implements Serializable,
    Comparable<WorkerPartitionInformation> {

  private static final long serialVersionUID = 4241337300558084962L;

  /**
   * The only field that compareTo uses. It is not range-checked.
   */
  private final int id;
  private final WorkerPartitionState state;
  private final Map<Integer, MemoryUnit> reservedMemory;
  private final int processors;
  private final String runCollectionId;

  /**
   * Instantiates a new WorkerPartitionInformation object containing information about the current
   * state and the reserved memory for a partition of an executor.
   *
   * @param state the state of the execution partition
   * @param reservedMemory the memory reserved by the execution partition for the particular NUMA
   *        nodes
   * @param processors the number of processor/core pairs assigned to the particular execution
   *        partition
   * @param runCollectionId the run collection ID for which this partition is used
   */
  public WorkerPartitionInformation(int id,
      WorkerPartitionState state,
      Map<Integer, MemoryUnit> reservedMemory,
      int processors,
      String runCollectionId) {
    this.id = id;
    this.state = checkNotNull(state);
    this.reservedMemory = checkNotNull(reservedMemory);
    // A zero or negative count throws with e.g. "Number of assigned processors is 0."
    checkArgument(processors > 0, "Number of assigned processors is %s.", processors);
    this.processors = processors;
    // May be null. equals and hashCode handle null through Objects.
    this.runCollectionId = runCollectionId;
  }

  public WorkerPartitionState getState() {
    return this.state;
  }

  public Map<Integer, MemoryUnit> getReservedMemory() {
    return this.reservedMemory;
  }

  public int getNumberOfProcessors() {
    return this.processors;
  }

  /**
   * @return the runCollectionId
   */
  public String getRunCollectionId() {
    return this.runCollectionId;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof WorkerPartitionInformation)) {
      return false;
    }
    WorkerPartitionInformation that = (WorkerPartitionInformation) other;
    // Compares every field, while compareTo looks only at id, so two objects can compare as 0 and
    // still be unequal.
    return this.id == that.id &&
        this.state.equals(that.state) &&
        this.reservedMemory.equals(that.reservedMemory) &&
        this.processors == that.processors &&
        Objects.equals(this.runCollectionId, that.runCollectionId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.id, this.state, this.reservedMemory, this.processors,
        this.runCollectionId);
  }

  @Override
  public String toString() {
    // Shows only id and state, e.g. "3:PROCESSING_RUN". Memory, processors and run collection are
    // left out.
    return id + ":" + this.state;
  }

  /**
   * Compares two WorkerPartitionInformation objects by their id.
   */
  @Override
  public int compareTo(WorkerPartitionInformation that) {
    // The sign follows the id difference, e.g. ids 2 and 5 give -3.
    return this.id - that.id;
  }
}
