/*
 * Maps a worker to its summary, so a collection of workers can be transformed into summaries. It
 * has no fields, and a null worker throws NullPointerException.
 */
package org.meldevio.verifiercloud.master.workerside.functional_idioms;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Function;

import javax.annotation.Nonnull;

import org.meldevio.verifiercloud.master.workerside.WorkerAbstraction;
import org.meldevio.verifiercloud.transportable.info.master.WorkerSummary;

public final class WorkerSummaryFunction implements Function<WorkerAbstraction, WorkerSummary> {

  @Override
  public WorkerSummary apply(@Nonnull WorkerAbstraction worker) {
    checkNotNull(worker);
    return worker.getWorkerSummary();
  }
}
