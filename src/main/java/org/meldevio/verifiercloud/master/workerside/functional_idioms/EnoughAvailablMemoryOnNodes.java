/*
 * Tests whether a set of node ids together offers at least a required amount of memory. apply
 * starts from zero, adds the available memory of each id found in the map with MemoryUnit.sum, and
 * compares the total with the requirement.
 */
package org.meldevio.verifiercloud.master.workerside.functional_idioms;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit.sum;
import static org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit.zero;

import com.google.common.base.Predicate;

import java.util.Map;
import java.util.Set;

import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

public class EnoughAvailablMemoryOnNodes implements Predicate<Set<Integer>> {

  private final MemoryUnit memoryRequirements;

  private final Map<Integer, MemoryUnit> socketToAvailableMemory;

  public EnoughAvailablMemoryOnNodes(
      MemoryUnit memoryRequirements, Map<Integer, MemoryUnit> availableNumaMemory) {
    this.memoryRequirements = checkNotNull(memoryRequirements);
    this.socketToAvailableMemory = checkNotNull(availableNumaMemory);
  }

  @Override
  public boolean apply(Set<Integer> nodes) {
    MemoryUnit availableMemory = zero();

    for (int node : nodes) {
      // Ids missing from the map add nothing rather than failing, and an empty set sums to zero,
      // so it passes only when the requirement compares at or below zero.
      if (socketToAvailableMemory.containsKey(node)) {
        MemoryUnit availableMemoryOnSocket = socketToAvailableMemory.get(node);
        availableMemory = sum(availableMemory, availableMemoryOnSocket);
      }
    }

    // Equality counts as enough: a requirement of 4 with nodes offering 1 and 3 gives a total of
    // 4, which returns true.
    return availableMemory.compareTo(memoryRequirements) >= 0;
  }
}
