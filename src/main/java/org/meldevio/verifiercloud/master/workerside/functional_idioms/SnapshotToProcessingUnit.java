/*
 * Maps a snapshot to the processing unit it returns from getProcessingUnit, working in the other
 * direction from ProcessingUnitSnapshotExtractor. It is one shared, stateless function, and a null
 * input throws NullPointerException.
 */
package org.meldevio.verifiercloud.master.workerside.functional_idioms;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Function;

import javax.annotation.Nonnull;

import org.meldevio.verifiercloud.master.workerside.ProcessingUnit;
import org.meldevio.verifiercloud.master.workerside.ProcessingUnitSnapshot;

public final class SnapshotToProcessingUnit
    implements Function<ProcessingUnitSnapshot, ProcessingUnit> {

  public static final SnapshotToProcessingUnit INSTANCE = new SnapshotToProcessingUnit();

  /**
   * The private constructor leaves INSTANCE as the only instance.
   */
  private SnapshotToProcessingUnit() {}

  @Override
  public ProcessingUnit apply(@Nonnull ProcessingUnitSnapshot input) {
    checkNotNull(input);
    return input.getProcessingUnit();
  }
}
