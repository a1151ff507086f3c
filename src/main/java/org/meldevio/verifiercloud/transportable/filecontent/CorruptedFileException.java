/*
 * Checked exception for a stored file whose size or hash does not match its name.
 */
package org.meldevio.verifiercloud.transportable.filecontent;

public class CorruptedFileException extends Exception {

  private static final long serialVersionUID = 1L;

  public CorruptedFileException(String message) {
    super(message);
  }
}
