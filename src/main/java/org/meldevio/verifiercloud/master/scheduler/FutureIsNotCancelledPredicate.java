/*
 * Keeps only futures that are not cancelled, so the scheduler's assigned-run count leaves out runs
 * whose futures were cancelled when their collection was aborted.
 */
package org.meldevio.verifiercloud.master.scheduler;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Predicate;
import com.google.common.util.concurrent.CheckedFuture;

import javax.annotation.Nonnull;

final class FutureIsNotCancelledPredicate implements Predicate<CheckedFuture<?,?>> {

  @Override
  public boolean apply(final @Nonnull CheckedFuture<?, ?> runExecution) {
    checkNotNull(runExecution);
    return runExecution.isCancelled() == false;
  }
}
