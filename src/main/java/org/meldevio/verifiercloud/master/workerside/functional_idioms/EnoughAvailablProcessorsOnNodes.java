/*
 * Tests whether a set of node ids together offers at least a required number of usable processors,
 * by summing each node's count taken from the map.
 */
package org.meldevio.verifiercloud.master.workerside.functional_idioms;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Predicate;

import java.util.Map;
import java.util.Set;

public class EnoughAvailablProcessorsOnNodes implements Predicate<Set<Integer>> {

  private final int processorRequirements;

  private final Map<Integer, Integer> socketToUsabelProcessorCount;

  public EnoughAvailablProcessorsOnNodes(
      int processorRequirements, Map<Integer, Integer> socketToUsabelProcessorCount) {
    this.processorRequirements = checkNotNull(processorRequirements);
    this.socketToUsabelProcessorCount = checkNotNull(socketToUsabelProcessorCount);
  }

  @Override
  public boolean apply(Set<Integer> nodes) {
    int usableProcessors = 0;

    for (int node : nodes) {
      // An id absent from the map gives null here, and unboxing it throws NullPointerException
      // instead of counting as zero.
      usableProcessors += socketToUsabelProcessorCount.get(node);
    }

    // Counts of 2 and 3 give 5, which passes any requirement of 5 or less.
    return usableProcessors >= processorRequirements;
  }
}
