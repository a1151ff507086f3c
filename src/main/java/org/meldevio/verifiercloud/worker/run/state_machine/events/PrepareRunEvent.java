/*
 * Event carrying a run for the State overload that takes PrepareRunEvent; a null run fails
 * construction with NullPointerException.
 */
package org.meldevio.verifiercloud.worker.run.state_machine.events;

import com.google.common.base.Preconditions;

import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.worker.run.state_machine.states.State;

public class PrepareRunEvent implements Event {

  private final Run run;

  public PrepareRunEvent(Run run) {
    this.run = Preconditions.checkNotNull(run);
  }

  @Override
  public State accept(State state) {
    return state.process(this);
  }

  public Run getRun() {
    return run;
  }

}
