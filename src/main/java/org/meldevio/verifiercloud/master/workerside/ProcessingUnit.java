package org.meldevio.verifiercloud.master.workerside;

import com.google.common.util.concurrent.CheckedFuture;

import org.meldevio.common.MoreStrings;
import org.meldevio.verifiercloud.master.scheduler.ScheduledRunCollection;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.RunResult;
import org.meldevio.verifiercloud.transportable.run.constraints.requirements.Requirements;
import org.meldevio.verifiercloud.transportable.run.constraints.requirements.ScheduledRequirements;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

/**
 * Resources of one worker as the scheduler sees them. Units are ordered through Comparable, and
 * MoreStrings.WithLongString supplies a longer description for them.
 */
public interface ProcessingUnit extends Comparable<ProcessingUnit>, MoreStrings.WithLongString {

  /**
   * @return whether this processing unit is currently usable
   */
  boolean isUsable();

  /**
   * Checks whether the given scheduled requirements are currently satisfied.
   *
   * @param requirements the required resources
   * @return true if the requirements are satisfied
   * @throws IllegalStateException if the worker was not yet fully initialized
   */
  boolean currentlySatisfiesRequirements(ScheduledRequirements requirements);

  /**
   * Checks whether the given requirements can eventually be satisfied by this processing unit.
   * Using this method, it can be determined whether a requirement cannot be satisfied because the
   * worker is currently occupied (true) or because the worker does not have
   * the required resources
   *
   * @param requirements the required resources
   * @return true if the requirements can be satisfied
   */
  boolean canSatisfyRequirements(Requirements requirements);

  boolean hasFreeCapacity();

  /**
   * The returned future is checked, so its checked get methods throw RunExecutionAbortedException
   * when the run is aborted rather than finished.
   */
  CheckedFuture<RunResult, RunExecutionAbortedException> execute(final Run run, final ScheduledRunCollection runs);

  /**
   * This method is to be called when the results for a run send by the worker.
   * @param runResult the results
   */
  void setRunResult(final RunResult runResult);

  void setRunAborted(final Run run, final RunExecutionAbortedException reason);

  /**
   * WorkerAbstraction calls this with errorCaused false whenever the worker is deactivated, so any
   * outstanding runs of that worker are aborted.
   */
  void setAllRunsAborted(final RunExecutionAbortedException reason);

  ProcessingUnitSnapshot getSnapshot();

  /**
   * WorkerAbstraction takes the smaller of this and the worker's reported free memory to decide
   * whether memory was freed.
   */
  MemoryUnit getUnreservedMemory();

  MemoryUnit getReservedMemory();

  int getNumberOfReservedProcessors();
}
