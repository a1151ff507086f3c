package org.meldevio.verifiercloud.master.workerside;

/**
 * processingUnitAvailable takes no unit because it reports a pool-wide transition from none
 * available to some, not a change of one unit.
 */
public interface WorkerPoolListener {

  /**
   * Fired when the worker pool state changes from not having any available
   * processing unit to having at least one available processing unit.
   *
   */
  void processingUnitAvailable();

  /**
   * Fired when a processing unit becomes unavailable.
   * @param worker the worker that became unavailable
   */
  void processingUnitUnavailable(final ProcessingUnit worker);

  /**
   * Fired when a processing unit state changes really indicate new capabilities.
   * @param worker the worker whose state changed
   * @param additionalResourceFree true if additional resources became free
   */
  void processingUnitStateChanged(final ProcessingUnit worker,
                                  final boolean additionalResourceFree);
}
