/*
 * Checked exception for benchmarking failures that pairs the message with a
 * BenchmarkClientExitCodes value, which callers read through getExitCode; both constructors reject
 * a null exit code with a NullPointerException.
 */
package org.meldevio.verifiercloud.client.applications.benchmarking;

import com.google.common.base.Preconditions;

/**
 * Exception during the benchmarking.
 */
public class BenchmarkingClientException extends Exception {

  private static final long serialVersionUID = -4880707217267360722L;

  private final BenchmarkClientExitCodes reason;

  public BenchmarkingClientException(String message, BenchmarkClientExitCodes exitCode) {
    super(message);
    this.reason = Preconditions.checkNotNull(exitCode);
  }

  public BenchmarkingClientException(
      String message,
      Throwable throwable,
      BenchmarkClientExitCodes exitCode
  ) {
    super(message, throwable);
    this.reason = Preconditions.checkNotNull(exitCode);
  }

  public BenchmarkClientExitCodes getExitCode() {
    return this.reason;
  }

}
