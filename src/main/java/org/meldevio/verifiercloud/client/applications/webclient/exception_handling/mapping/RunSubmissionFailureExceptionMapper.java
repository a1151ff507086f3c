/*
 * Turns a RunSubmissionFailureException into a plain-text HTTP response after logging it at
 * WARNING. It returns 503 Service Unavailable when the exception reports that result storing is
 * unsupported, and 500 with the exception message otherwise.
 */
package org.meldevio.verifiercloud.client.applications.webclient.exception_handling.mapping;

import com.google.common.base.Preconditions;

import java.util.logging.Level;

import javax.inject.Inject;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.meldevio.verifiercloud.client.network.exceptions.RunSubmissionFailureException;
import org.meldevio.verifiercloud.global.logging.Logger;

/**
 * Creates a response from an exception that is thrown when submitting a run failed.
 *
 */
@Provider
public class RunSubmissionFailureExceptionMapper
    implements ExceptionMapper<RunSubmissionFailureException> {

  private final Logger logger;

  @Inject
  public RunSubmissionFailureExceptionMapper(Logger logger) {
    this.logger = Preconditions.checkNotNull(logger);
  }

  @Override
  public Response toResponse(final RunSubmissionFailureException e) {

    logger.logf(Level.WARNING, e, "Run submission failed: %s",
        e.getMessage());
      
    // The unsupported-storing case is checked first and returns a fixed text that leaves out the
    // exception message.
    if (e.isRunResultStoringNotSupported()) {
      return Response.status(Response.Status.SERVICE_UNAVAILABLE)
          .entity("Vcloud does not support result storing.")
          .type(MediaType.TEXT_PLAIN_TYPE).build();
    }

    // Every other submission failure maps to 500, with the message appended after a line break.
    return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
        .entity("Sever error:\n " + e.getMessage())
        .type(MediaType.TEXT_PLAIN_TYPE).build();

   }
}
