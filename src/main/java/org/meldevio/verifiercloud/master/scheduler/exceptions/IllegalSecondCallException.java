package org.meldevio.verifiercloud.master.scheduler.exceptions;

/**
 * Is thrown if ScheduledRunCollection.getResults(), ScheduledRunCollection.getLiveResults() or
 * ScheduledRunCollection.getLastResults() is called twice.
 */
public class IllegalSecondCallException extends IllegalStateException {

  /**
   * Unchecked, being an IllegalStateException, so the result getters need not declare it.
   */
  private static final long serialVersionUID = 1029968159849999267L;

  public IllegalSecondCallException(String message) {
    super(message);
  }

}
