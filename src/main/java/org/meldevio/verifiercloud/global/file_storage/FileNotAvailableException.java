/*
 * Checked exception naming a file hash: two constructors build a "File not available" message,
 * with an optional detail appended, and the third says the hash cannot be loaded and keeps the
 * cause.
 */
package org.meldevio.verifiercloud.global.file_storage;

import com.google.common.hash.HashCode;

public class FileNotAvailableException extends Exception {

  private static final long serialVersionUID = 7211542845910032058L;

  public FileNotAvailableException(HashCode fileHash) {
    super("File not available: " + fileHash.toString());
  }

  public FileNotAvailableException(HashCode fileHash, String message) {
    super("File not available: " + fileHash.toString() + ". " + message);
  }

  public FileNotAvailableException(HashCode fileHash, Throwable cause) {
    super(fileHash + " cannot be loaded.", cause);
  }
}
