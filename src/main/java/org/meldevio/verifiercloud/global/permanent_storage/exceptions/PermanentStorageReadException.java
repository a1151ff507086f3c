/*
 * Storage failure raised while reading, built from a cause or a message; it is also caught as the
 * base storage exception.
 */
package org.meldevio.verifiercloud.global.permanent_storage.exceptions;

public class PermanentStorageReadException extends PermanentStorageException {

  private static final long serialVersionUID = -5459038337492747218L;

  public PermanentStorageReadException(Exception e) {
    super(e);
  }

  public PermanentStorageReadException(String pString) {
    super(pString);
  }
}
