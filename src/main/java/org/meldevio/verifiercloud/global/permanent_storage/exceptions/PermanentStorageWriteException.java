/*
 * Storage failure raised while writing; unlike the read variant, it can only wrap a cause, not
 * carry a message.
 */
package org.meldevio.verifiercloud.global.permanent_storage.exceptions;

public class PermanentStorageWriteException extends PermanentStorageException {

  private static final long serialVersionUID = 5331142052249957188L;

  public PermanentStorageWriteException(Exception pE) {
    super(pE);
  }
}
