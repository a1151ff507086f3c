/*
 * Failure to submit a run, with a flag telling callers whether storing run results is unsupported;
 * the nested factory derives that flag from the message text.
 */
package org.meldevio.verifiercloud.client.network.exceptions;

import org.meldevio.verifiercloud.client.network.results.ExceptionFactory;

public class RunSubmissionFailureException extends MasterCommunicationException {

  private static final long serialVersionUID = 3610035777029191158L;
  
  private final boolean runResultStoringNotSupported;

  public RunSubmissionFailureException(String message, boolean runResultStoringNotSupported) {
    super(message);
    this.runResultStoringNotSupported = runResultStoringNotSupported;
  }
  
  public boolean isRunResultStoringNotSupported() {
    return runResultStoringNotSupported;
  }
  
  public static class RunSubmissionFailureExceptionFactory implements ExceptionFactory<RunSubmissionFailureException> {

    @Override
    public RunSubmissionFailureException createException(String message) {
      // contains is case-sensitive, so only the exact lowercase phrase sets the flag; "Run Result"
      // would yield false.
      return new RunSubmissionFailureException(message, message.contains("run result"));
    }

  }

}
