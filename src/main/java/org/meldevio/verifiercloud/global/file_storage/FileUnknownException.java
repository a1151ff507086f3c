/*
 * Checked exception that carries only the message passed in by its caller.
 */
package org.meldevio.verifiercloud.global.file_storage;

public class FileUnknownException extends Exception {

  private static final long serialVersionUID = -7974351491788919346L;

  public FileUnknownException(String message) {
    super(message);
  }
}
