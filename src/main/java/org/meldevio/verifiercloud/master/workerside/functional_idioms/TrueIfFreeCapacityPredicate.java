/*
 * A shared predicate that keeps the processing units reporting free capacity, for filtering
 * collections of units. A null input throws NullPointerException.
 */
package org.meldevio.verifiercloud.master.workerside.functional_idioms;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Predicate;

import javax.annotation.Nonnull;

import org.meldevio.verifiercloud.master.workerside.ProcessingUnit;

public final class TrueIfFreeCapacityPredicate implements Predicate<ProcessingUnit> {

  public static final TrueIfFreeCapacityPredicate INSTANCE = new TrueIfFreeCapacityPredicate();

  /**
   * The private constructor leaves INSTANCE as the only instance.
   */
  private TrueIfFreeCapacityPredicate() {}

  @Override
  public boolean apply(@Nonnull ProcessingUnit proc) {
    checkNotNull(proc);
    return proc.hasFreeCapacity();
  }
}
