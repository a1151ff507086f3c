package org.meldevio.verifiercloud.global.application;

/**
 * An exception that indicates, that a cloud program component (worker, master,
 * client, web client) could not be initialized or started. This exception should
 * be thrown before starting the component and before its initialization.
 */
public class ApplicationInitializationException extends Exception {

  private static final long serialVersionUID = 5945875201093902911L;

  /**
   * Keeps the original failure as the cause. The message then defaults to the cause's toString().
   */
  public ApplicationInitializationException(Exception cause) {
    super(cause);
  }

  public ApplicationInitializationException(String message) {
    super(message);
  }
}
