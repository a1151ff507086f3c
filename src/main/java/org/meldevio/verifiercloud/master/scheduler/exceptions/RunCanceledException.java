package org.meldevio.verifiercloud.master.scheduler.exceptions;

import com.google.common.base.Preconditions;

import org.meldevio.verifiercloud.transportable.run.Run;

/**
 * Is thrown to indicate that a run was canceled since its run collection was canceled.
 */
public class RunCanceledException extends Exception {

  private static final long serialVersionUID = 4120653400457766423L;

  private final Run run;

  public RunCanceledException(String message, Run run) {
    super(message);
    // A null run is rejected when the exception is built, so getRun never returns null.
    this.run = Preconditions.checkNotNull(run);
  }

  public Run getRun() {
    return run;
  }
}
