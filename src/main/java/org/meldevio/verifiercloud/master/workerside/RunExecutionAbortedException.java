package org.meldevio.verifiercloud.master.workerside;

/**
 * Exception that shall abort the execution of a run.
 */
public class RunExecutionAbortedException extends Exception {

  private static final long serialVersionUID = 3541925820560805448L;

  /**
   * True when the abort stems from an error. Deactivating a worker passes false.
   */
  private boolean errorCaused;

  public RunExecutionAbortedException(final String reason, final boolean errorCaused) {
    super(reason);
    this.errorCaused = errorCaused;
  }

  public boolean isErrorCaused() {
    return errorCaused;
  }
}
