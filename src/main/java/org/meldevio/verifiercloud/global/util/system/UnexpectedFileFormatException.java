package org.meldevio.verifiercloud.global.util.system;

/**
 * A {@link SystemEnvironmentException} that indicates that the format of a file was not as expected.
 */
public class UnexpectedFileFormatException extends SystemEnvironmentException {
  private static final long serialVersionUID = 7939101791002052719L;

  /**
   * Message only. No cause can be attached through this constructor.
   */
  public UnexpectedFileFormatException(String pMessage) {
    super(pMessage);
  }
}
