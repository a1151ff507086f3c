package org.meldevio.verifiercloud.global.util.system;

import java.io.IOException;

/**
 * An exception that might indicate a required system service is not available.
 */
public class SystemEnvironmentException extends Exception {
  private static final long serialVersionUID = 2863219435512436955L;

  public SystemEnvironmentException(Exception pCause) {
    super(pCause);
  }

  public SystemEnvironmentException(String pMessage) {
    super(pMessage);
  }

  /**
   * A cause together with a message must be an IOException. Other causes go through the cause-only
   * constructor.
   */
  public SystemEnvironmentException(String pMessage, IOException pCause) {
    super(pMessage, pCause);
  }
}
