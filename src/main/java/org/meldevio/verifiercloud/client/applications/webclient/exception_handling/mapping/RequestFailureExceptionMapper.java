package org.meldevio.verifiercloud.client.applications.webclient.exception_handling.mapping;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.meldevio.verifiercloud.client.network.exceptions.RequestFailureException;

/**
 * Creates a response from an exception that is thrown when a request for a run result fails.
 *
 */
@Provider
public class RequestFailureExceptionMapper implements ExceptionMapper<RequestFailureException> {

  /**
   * Every request failure maps to 404 with the exception message in a plain-text body, whatever
   * the cause.
   */
  @Override
  public Response toResponse(final RequestFailureException e) {

    return Response.status(Response.Status.NOT_FOUND)
        .entity("Requested run result is not available:\n " + e.getMessage())
        .type(MediaType.TEXT_PLAIN_TYPE).build();
  }
}
