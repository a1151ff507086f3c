package org.meldevio.verifiercloud.worker.run.program_environment;

/*
 * thrown when an {@link ProgramEnvironment} cannot deliver a run result because the result contains too many files
 */
public class TooManyResultFilesException extends Exception {

  /**
   * Exception is Serializable, so a fixed version identifier is declared.
   */
  private static final long serialVersionUID = 1L;

}
