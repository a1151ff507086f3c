/*
 * Event wrapping a non-null exception for the State overload that takes this type.
 */
package org.meldevio.verifiercloud.worker.run.state_machine.events;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import org.meldevio.verifiercloud.worker.run.state_machine.states.State;

public class UnhandledProblemEvent implements Event {

  private final Exception cause;

  public UnhandledProblemEvent(Exception cause) {
    this.cause = Preconditions.checkNotNull(cause);
  }

  @Override
  public State accept(State state) {
    return state.process(this);
  }

  public Exception getCause() {
    return cause;
  }

  /**
   * Includes the full stack trace, so the text spans many lines when the event is logged.
   */
  @Override
  public String toString() {
    return "UnhandledProblemEvent because of exception:\n" + Throwables.getStackTraceAsString(cause);
  }
}
