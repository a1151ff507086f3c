/*
 * Counts processors per socket id and returns the counts in a TreeMap, so the map is ordered by
 * socket id.
 */
package org.meldevio.verifiercloud.master.workerside.functional_idioms;

import com.google.common.base.Function;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

import org.meldevio.verifiercloud.transportable.info.processors.Processor;

public class ProcessorsToSocketToNumOfProcessor
    implements Function<Set<Processor>, Map<Integer, Integer>> {

  public static final ProcessorsToSocketToNumOfProcessor INSTANCE =
      new ProcessorsToSocketToNumOfProcessor();

  @Override
  public Map<Integer, Integer> apply(Set<Processor> usableProcessors) {
    // A new map is built on each call, so the shared INSTANCE keeps no state between calls.
    Map<Integer, Integer> socketToUsabelProcessorCount = Maps.newTreeMap();

    for (Processor processor : usableProcessors) {
      int socketId = processor.getSocketId();
      Integer previous = socketToUsabelProcessorCount.get(socketId);
      // The first processor seen on a socket starts its count at zero before the increment.
      if (previous == null) {
        previous = 0;
      }
      // Processors on sockets 1, 0, 1 yield {0=1, 1=2}.
      socketToUsabelProcessorCount.put(socketId, previous + 1);
    }

    return socketToUsabelProcessorCount;
  }
}
