/*
 * Generic failure of a request to the master; the nested factory lets ActiveRequests turn a failed
 * request future's message into this exception.
 */
package org.meldevio.verifiercloud.client.network.exceptions;

import org.meldevio.verifiercloud.client.network.results.ExceptionFactory;

public class RequestFailureException extends MasterCommunicationException {

  public RequestFailureException(String message) {
    super(message);
  }
  
  public static final class RequestFailureExceptionFactory implements ExceptionFactory<RequestFailureException> {
    @Override
    public RequestFailureException createException(String message) {
      return new RequestFailureException(message);
    }
  }

}
