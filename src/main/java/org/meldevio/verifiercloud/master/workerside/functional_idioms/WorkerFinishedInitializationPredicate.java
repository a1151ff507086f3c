/*
 * A shared predicate that accepts a worker only if it has finished initialization and is not
 * stopped. A null worker throws NullPointerException.
 */
package org.meldevio.verifiercloud.master.workerside.functional_idioms;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Predicate;

import org.meldevio.verifiercloud.master.workerside.WorkerAbstraction;

public class WorkerFinishedInitializationPredicate implements Predicate<WorkerAbstraction> {
  public static final WorkerFinishedInitializationPredicate INSTANCE =
      new WorkerFinishedInitializationPredicate();

  @Override
  public boolean apply(WorkerAbstraction worker) {
    checkNotNull(worker);

    // A worker that finished initialization and has since stopped is rejected.
    return worker.finishedInitialization() && (!worker.isStopped());
  }
}
