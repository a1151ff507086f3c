/*
 * Checked exception that only wraps a causing exception, passing it on as its cause.
 */
package org.meldevio.verifiercloud.client.applications.webclient.program_files;

public class ProgramNotAvailableException extends Exception {

  private static final long serialVersionUID = 2L;

  public ProgramNotAvailableException(Exception e) {
    super(e);
  }

}
