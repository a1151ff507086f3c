/*
 * Maps a worker to the processing unit returned by getProcessingUnit, as one shared Guava function
 * for transforming worker collections. A null worker throws NullPointerException.
 */
package org.meldevio.verifiercloud.master.workerside.functional_idioms;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Function;

import javax.annotation.Nonnull;

import org.meldevio.verifiercloud.master.workerside.ProcessingUnit;
import org.meldevio.verifiercloud.master.workerside.WorkerAbstraction;

public final class WorkerAbstractionToProcessingUnitFunction
    implements Function<WorkerAbstraction, ProcessingUnit> {

  public static final WorkerAbstractionToProcessingUnitFunction INSTANCE =
      new WorkerAbstractionToProcessingUnitFunction();

  /**
   * The private constructor leaves INSTANCE as the only instance.
   */
  private WorkerAbstractionToProcessingUnitFunction() {}

  @Override
  public ProcessingUnit apply(@Nonnull WorkerAbstraction worker) {
    checkNotNull(worker);
    return worker.getProcessingUnit();
  }
}
