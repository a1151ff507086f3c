/*
 * Turns a scheduled run collection into its summary; the scheduler maps all current collections
 * through the shared INSTANCE when it builds its scheduler summary.
 */
package org.meldevio.verifiercloud.master.scheduler;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Function;

import javax.annotation.Nonnull;

import org.meldevio.verifiercloud.transportable.info.master.RunCollectionSummary;

public final class RunCollectionSummaryFunction implements Function<DefaultScheduledRunCollection, RunCollectionSummary> {

  public static final RunCollectionSummaryFunction INSTANCE =
      new RunCollectionSummaryFunction();

  private RunCollectionSummaryFunction() {}

  @Override
  public RunCollectionSummary apply(final @Nonnull DefaultScheduledRunCollection scheduledRunCollection) {
    // Null fails fast here with NullPointerException, because the Nonnull annotation alone does
    // not stop it at runtime.
    checkNotNull(scheduledRunCollection);
    return scheduledRunCollection.getSummary();
  }
}
