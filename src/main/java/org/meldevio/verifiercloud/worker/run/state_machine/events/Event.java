/*
 * Visitor-style event: accept hands itself to the current state and returns the next.
 */
package org.meldevio.verifiercloud.worker.run.state_machine.events;

import org.meldevio.verifiercloud.worker.run.state_machine.states.State;

public interface Event {
  State accept(State state);
}
