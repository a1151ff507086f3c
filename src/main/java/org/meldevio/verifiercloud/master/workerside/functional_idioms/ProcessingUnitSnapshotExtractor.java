/*
 * Maps a processing unit to the snapshot that getSnapshot returns, as one shared, stateless Guava
 * function for use in transforms. A null input fails with NullPointerException before getSnapshot
 * is reached.
 */
package org.meldevio.verifiercloud.master.workerside.functional_idioms;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Function;

import javax.annotation.Nonnull;

import org.meldevio.verifiercloud.master.workerside.ProcessingUnit;
import org.meldevio.verifiercloud.master.workerside.ProcessingUnitSnapshot;

public final class ProcessingUnitSnapshotExtractor
    implements Function<ProcessingUnit, ProcessingUnitSnapshot> {

  public static final ProcessingUnitSnapshotExtractor INSTANCE =
      new ProcessingUnitSnapshotExtractor();

  /**
   * The private constructor leaves INSTANCE as the only instance.
   */
  private ProcessingUnitSnapshotExtractor() {}

  @Override
  public ProcessingUnitSnapshot apply(@Nonnull ProcessingUnit input) {
    checkNotNull(input);
    return input.getSnapshot();
  }
}
