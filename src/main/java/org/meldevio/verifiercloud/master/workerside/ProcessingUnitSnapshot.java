package org.meldevio.verifiercloud.master.workerside;

import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

/**
 * Read reserved memory and core count from one snapshot so the two values belong together, as
 * getWorkerSummary does.
 */
public interface ProcessingUnitSnapshot extends Comparable<ProcessingUnitSnapshot> {

  ProcessingUnit getProcessingUnit();

  /**
   * @return the memory required by all runs that are scheduled.
   */
  MemoryUnit getReservedMemory();

  /**
   * @return the number of core reserved by all runs that are scheduled.
   */
  int getReservedCoreCount();

}
