/*
 * Checked base exception for storage failures; the read and write variants extend it, so one catch
 * covers both.
 */
package org.meldevio.verifiercloud.global.permanent_storage.exceptions;

public class PermanentStorageException extends Exception {

  private static final long serialVersionUID = 6536084413286796786L;

  public PermanentStorageException(Exception e) {
    super(e);
  }


  public PermanentStorageException(String pString) {
    super(pString);
  }


}
