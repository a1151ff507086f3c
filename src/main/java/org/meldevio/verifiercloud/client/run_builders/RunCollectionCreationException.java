package org.meldevio.verifiercloud.client.run_builders;

/**
 * Exception that occurs when the creation of run collection objects fails for some reason like
 * incorrect or missing parameters.
 */
public class RunCollectionCreationException extends Exception {

  /**
   * unique serial version uid
   */
  private static final long serialVersionUID = 2436743732929044993L;

  public RunCollectionCreationException(String message) {
    super(message);
  }

  /**
   * Keeps the throwable as the cause. The message-only constructor carries no cause.
   */
  public RunCollectionCreationException(Throwable t) {
    super(t);
  }

  public RunCollectionCreationException(String message, Exception e) {
    super(message, e);
  }
}
