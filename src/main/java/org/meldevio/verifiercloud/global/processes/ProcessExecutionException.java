/*
 * Checked exception that reports a failed external command by its exit code, limited to 0..255.
 */
package org.meldevio.verifiercloud.global.processes;

import com.google.common.base.Preconditions;

public class ProcessExecutionException extends Exception {

  private static final long serialVersionUID = 1L;

  // The exit code is a value between 0 and 255.
  private final int exitCode;

  public ProcessExecutionException(int pExitCode) {
    // An out-of-range code fails here with IllegalArgumentException; no message is set, so callers
    // read the code through getExitCode.
    Preconditions.checkArgument(pExitCode >= 0 && pExitCode <= 255);

    this.exitCode = pExitCode;
  }

  public int getExitCode() {
    return exitCode;
  }
}
