/*
 * Returns the largest number of processors on any single socket, by first counting processors per
 * socket with ProcessorsToSocketToNumOfProcessor.
 */
package org.meldevio.verifiercloud.master.workerside.functional_idioms;

import com.google.common.base.Function;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.meldevio.verifiercloud.transportable.info.processors.Processor;

public class ProcessorsToMaxCountPerSocket implements Function<Set<Processor>, Integer> {

  public static final ProcessorsToMaxCountPerSocket INSTANCE = new ProcessorsToMaxCountPerSocket();

  @Override
  public Integer apply(Set<Processor> usableProcessors) {
    Map<Integer, Integer> socketToUsabelProcessorCount =
        ProcessorsToSocketToNumOfProcessor.INSTANCE.apply(usableProcessors);
    // For sockets 0, 0, 1 the counts {0=2, 1=1} give 2; an empty processor set leaves no values,
    // and Collections.max then throws NoSuchElementException.
    return Collections.max(socketToUsabelProcessorCount.values());
  }
}
