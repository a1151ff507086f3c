package org.meldevio.verifiercloud.master.workerside.functional_idioms;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Predicate;

import javax.annotation.Nonnull;

import org.meldevio.verifiercloud.master.workerside.WorkerAbstraction;

public final class WorkerEqualityPredicate implements Predicate<WorkerAbstraction> {

  private final String hostname;

  /**
   * only returns true if both hostnames are equal and, furthermore, the workerAbstraction is
   * started
   *
   * @param hostname the hostname to compare the worker's hostname with
   */
  public WorkerEqualityPredicate(String hostname) {
    this.hostname = checkNotNull(hostname);
  }

  @Override
  public boolean apply(@Nonnull WorkerAbstraction input) {
    checkNotNull(input);
    // isStarted is checked first, so workers not started never reach getHostInformation; the
    // hostname match is exact and case-sensitive.
    return (input.isStarted() && input.getHostInformation().getHostname().equals(hostname));
  }
}
