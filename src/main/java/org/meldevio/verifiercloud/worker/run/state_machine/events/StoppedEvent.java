/*
 * Stateless event; accept hands it to the State overload for StoppedEvent and returns that result.
 */
package org.meldevio.verifiercloud.worker.run.state_machine.events;

import org.meldevio.verifiercloud.worker.run.state_machine.states.State;

public class StoppedEvent implements Event {

  @Override
  public State accept(State state) {
    return state.process(this);
  }

}
