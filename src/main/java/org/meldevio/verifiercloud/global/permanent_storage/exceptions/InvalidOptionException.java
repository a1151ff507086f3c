/*
 * Checked exception for a rejected option value; the port and boolean parsers in this document
 * throw it with a message.
 */
package org.meldevio.verifiercloud.global.permanent_storage.exceptions;

public class InvalidOptionException extends Exception {

  private static final long serialVersionUID = 8942581475090459224L;

  public InvalidOptionException(String pMsg) {
    super(pMsg);
  }

  public InvalidOptionException(Exception e) {
    super(e);
  }
}
