/*
 * Checked exception that only wraps either a cause or a message, adding no state of its own.
 */
package org.meldevio.verifiercloud.client.applications.webclient.program_files;

public class BuildFailedException extends Exception {

  private static final long serialVersionUID = 1L;


  public BuildFailedException(Throwable e) {
    super(e);
  }


  public BuildFailedException(String message) {
    super(message);
  }

}
