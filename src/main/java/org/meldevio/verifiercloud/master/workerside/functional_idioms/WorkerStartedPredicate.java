/*
 * A shared predicate that accepts a worker only if it has started and is not stopped. A null
 * worker throws NullPointerException.
 */
package org.meldevio.verifiercloud.master.workerside.functional_idioms;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Predicate;

import javax.annotation.Nonnull;

import org.meldevio.verifiercloud.master.workerside.WorkerAbstraction;

public final class WorkerStartedPredicate implements Predicate<WorkerAbstraction> {

  public static final WorkerStartedPredicate INSTANCE = new WorkerStartedPredicate();

  private WorkerStartedPredicate() {}

  @Override
  public boolean apply(@Nonnull WorkerAbstraction worker) {
    checkNotNull(worker);
    // A worker that started and has since stopped is rejected, even though isStarted is still
    // true.
    return worker.isStarted() && (!worker.isStopped());
  }
}
