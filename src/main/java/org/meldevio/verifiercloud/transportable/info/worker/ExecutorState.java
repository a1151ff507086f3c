package org.meldevio.verifiercloud.transportable.info.worker;

import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;

import java.io.Serializable;
import java.util.Collections;

import javax.annotation.concurrent.Immutable;

/**
 * Represents the state of the executor. Special constructor for retrieving representation of an
 * empty executor.
 *
 * <p>This class provides atomic collection of consistent information about an executor.
 */
@Immutable
public final class ExecutorState implements Serializable {

  private static final long serialVersionUID = 869442275309477207L;


  /**
   * Ordered by WorkerPartitionInformation.compareTo, which is ascending id, so two states built
   * from the same partitions in a different order are equal.
   */
  private final ImmutableList<WorkerPartitionInformation> sortedPartitions;

  /**
   * Holds no partitions, so getNumberOfPartitions returns 0 and toString gives "{ }".
   */
  public static ExecutorState emptyExecutorState() {
    return new ExecutorState(Collections.emptyList());
  }

  /**
   * Instantiates a new executor state. Note that somewhere else the central objects
   * must be locked to ensure consistency.
   *
   * @param partitions the state of the partitions
   */
  public ExecutorState(final Iterable<WorkerPartitionInformation> partitions) {
    // Copies the input, and a null element throws NullPointerException. Partitions that share an
    // id are all kept, next to each other.
    this.sortedPartitions = Ordering.natural().immutableSortedCopy(partitions);
  }

  public ImmutableCollection<WorkerPartitionInformation> getPartitions() {
    return this.sortedPartitions;
  }

  public int getNumberOfPartitions() {
    return this.sortedPartitions.size();
  }

  @Override
  public String toString() {
    if (this.sortedPartitions.isEmpty()) {
      // A state with partitions prints e.g. "{1:PROCESSING_RUN, 2:ERROR}", with no inner padding.
      return "{ }";
    } else {
      Iterable<String> stringStates = FluentIterable.from(this.sortedPartitions)
          .transform(Functions.toStringFunction());
      StringBuilder builder = new StringBuilder();
      builder.append('{');
      Joiner.on(", ").appendTo(builder, stringStates);
      builder.append('}');
      return builder.toString();
    }
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof ExecutorState)) {
      return false;
    }
    ExecutorState that = (ExecutorState) other;
    return this.sortedPartitions.equals(that.sortedPartitions);
  }

  @Override
  public int hashCode() {
    return this.sortedPartitions.hashCode();
  }
}
