package org.meldevio.verifiercloud.client.network.results;

/**
 * Problems with the
 * {@link ActiveRequests#setSuccess(Object, java.util.UUID) setSuccess} call of the
 * {@link ActiveRequests} class.
 * <p>
 * Corresponds to an illegal state.
 */
public class RequestException extends RuntimeException {

  private static final long serialVersionUID = 5734199943636045506L;

  /**
   * Unchecked, so callers of setSuccess are not forced to declare or catch it.
   */
  public RequestException(String message) {
    super(message);
  }

}
