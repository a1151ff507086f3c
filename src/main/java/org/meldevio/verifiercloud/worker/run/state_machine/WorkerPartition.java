/*
 * Contract for a worker partition: an id, the reserved processors and keyed memory, its run
 * collection, its current state, and addEvent, through which state changes are requested.
 * getInformation bundles these values for transport.
 */
package org.meldevio.verifiercloud.worker.run.state_machine;

import com.google.common.collect.ImmutableMap;

import java.util.Set;

import org.meldevio.verifiercloud.transportable.info.processors.Processor;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerPartitionInformation;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerPartitionState;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.worker.run.state_machine.events.Event;

public interface WorkerPartition {
  int getId();

  void addEvent(Event event);

  WorkerPartitionState getCurrentState();

  int getNumberOfReservedProcessors();

  Set<Processor> getReservedProcessors();

  ImmutableMap<Integer, MemoryUnit> getReservedMemory();

  String getRunCollectionId();

  WorkerPartitionInformation getInformation();
}
