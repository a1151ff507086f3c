package org.meldevio.verifiercloud.client.applications.webclient.git_handling;

import org.eclipse.jgit.api.errors.GitAPIException;

/**
 * An exception that is thrown if a checkout on a git repository fails.
 *
 */
public class CheckoutException extends GitAPIException {

  private static final long serialVersionUID = 1L;

  /**
   * Protected, so only this package and subclasses create it. The underlying failure is kept as
   * the cause.
   */
  protected CheckoutException(final String message, final Exception e) {
    super(message, e);
  }
}
