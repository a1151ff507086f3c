/*
 * Process exit statuses the benchmark client passes to System.exit, one per failure kind, read
 * through exitCode().
 */
package org.meldevio.verifiercloud.client.applications.benchmarking;

public enum BenchmarkClientExitCodes {
  FILE_STORAGE_INITIALIZATION_FAILURE(79),
  CONNECTION_LOST(80),
  AUTHENTICATION_FAILURE(81),
  RIGHTS_EXCEPTION(82),
  INPUT_TIMEOUT_EXCEEDED(83),
  INVALID_INPUT(84),
  ANY_OTHER_FAILURE(201);

  private final int exitCode;

  BenchmarkClientExitCodes(int value) {
    this.exitCode = value;
  }

  public int exitCode() {
    return exitCode;
  }
}
